/*
 * Provides glyph outlines for Type 1 and Type 1C fonts. Each constructor fills exactly one of the
 * two font fields and leaves the other null. getGlyphPath uses whichever field is set, first
 * mapping the character code to a glyph name through that font's encoding.
 */
package ofd.paint;

import java.awt.geom.GeneralPath;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDType1CFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Type 1 与 Type 1C 字形轮廓，按编码的字形名查找，位于字体矩阵所对应的字形空间。
 */
public final class Type1GlyphRenderer implements GlyphPathProvider {
    private final PDType1Font type1;
    private final PDType1CFont type1C;

    public Type1GlyphRenderer(PDType1Font font) {
        this.type1 = font;
        this.type1C = null;
    }

    public Type1GlyphRenderer(PDType1CFont font) {
        this.type1 = null;
        this.type1C = font;
    }

    public GeneralPath getGlyphPath(int code) throws IOException {
        // Each call returns a new GeneralPath built from the outline, so callers may transform it.
        if (type1 != null) {
            return new GeneralPath(type1.getPath(type1.codeToName(code)));
        }
        return new GeneralPath(type1C.getPath(type1C.codeToName(code)));
    }
}
