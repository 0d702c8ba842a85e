/*
 * Adapts TrueType-based PDF fonts to GlyphPathProvider. It keeps the FontBox TrueTypeFont both for
 * unit conversion and for callers that need the font itself through getTrueTypeFont.
 */
package ofd.paint;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.IOException;

import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;

/**
 * TrueType 字形轮廓：PDTrueTypeFont，或以 TrueType 为后代字体的 PDType0Font。
 * 轮廓由字体单位换算到每 em 1000 单位的字形空间。
 */
public final class TrueTypeGlyphRenderer implements GlyphPathProvider {
    private final PDVectorFont font;
    private final TrueTypeFont ttf;

    public TrueTypeGlyphRenderer(PDTrueTypeFont font) {
        this.font = font;
        this.ttf = font.getTrueTypeFont();
    }

    public TrueTypeGlyphRenderer(PDType0Font font) {
        this.font = font;
        // The descendant must be a PDCIDFontType2; any other descendant makes this cast throw
        // ClassCastException.
        this.ttf = ((PDCIDFontType2) font.getDescendantFont()).getTrueTypeFont();
    }

    public TrueTypeFont getTrueTypeFont() {
        return ttf;
    }

    public GeneralPath getGlyphPath(int code) throws IOException {
        // The scale below is applied to this copy, so the path object the font returned is left
        // unchanged.
        GeneralPath path = new GeneralPath(font.getPath(code));
        // Float division: with 2048 units per em the factor is 0.48828125, so an x of 2048 becomes
        // 1000.
        float scale = 1000f / ttf.getUnitsPerEm();
        path.transform(AffineTransform.getScaleInstance(scale, scale));
        return path;
    }
}
