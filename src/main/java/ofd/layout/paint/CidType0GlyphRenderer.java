/*
 * Supplies glyph outlines for a CIDFontType0 font by copying the path the font returns for a code.
 * Callers may transform the copy without touching the font's own path, and no scaling is applied
 * here, unlike the TrueType provider.
 */
package ofd.layout.paint;

import java.awt.geom.GeneralPath;
import java.io.IOException;

import ofd.paint.GlyphPathProvider;

import org.apache.pdfbox.pdmodel.font.PDCIDFontType0;

/**
 * CIDFontType0（CFF）字形轮廓，位于字体矩阵所对应的字形空间。
 */
public final class CidType0GlyphRenderer implements GlyphPathProvider {
    private final PDCIDFontType0 font;

    public CidType0GlyphRenderer(PDCIDFontType0 font) {
        this.font = font;
    }

    public GeneralPath getGlyphPath(int code) throws IOException {
        return new GeneralPath(font.getPath(code));
    }
}
