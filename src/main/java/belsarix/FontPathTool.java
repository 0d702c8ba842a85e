/*
 * Registers PDF fonts and turns Java2D paths into OFD path text. getFont keeps one FontInfo per
 * font dictionary in the fonts map and numbers the entries in registration order. flipYCoords
 * rewrites a path in place from y-up to y-down. toPathData applies no flip of its own and converts
 * points to millimetres, so a flip must come before it.
 */
package belsarix;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.HashMap;
import java.util.Map;

import ofd.layout.PageContent;

import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * 字体登记与路径换算：每个 PDF 字体对应一个 FontInfo；路径转为 OFD 缩略路径数据。
 */
public final class FontPathTool {
    /**
     * Keyed by each font's COS dictionary. Entries are never removed, so the map size counts
     * registrations for this instance.
     */
    private final Map<COSDictionary, PageContent.FontInfo> fonts = new HashMap<>();

    /**
     * 返回该 PDF 字体的 FontInfo，同一字体只登记一次。fontName 为唯一键，baseName 为去掉子集前缀（如 ABCDEF+）的字体名。
     */
    public PageContent.FontInfo getFont(PDFont pdFont, TrueTypeFont ttf) {
        PageContent.FontInfo info = fonts.get(pdFont.getCOSObject());
        if (info == null) {
            info = new PageContent.FontInfo();
            String name = pdFont.getName() == null ? "Font" : pdFont.getName();
            // The prefix test needs exactly six capitals and a plus, followed by at least one more
            // character; substring(7) drops those seven characters.
            info.baseName = name.matches("[A-Z]{6}\\+.+") ? name.substring(7) : name;
            // The number comes from the size before the put, so the first font gets "F1_". For
            // example, "ABCDEF+Serif" registered first yields fontName "F1_ABCDEF+Serif" and
            // baseName "Serif".
            info.fontName = "F" + (fonts.size() + 1) + "_" + name;
            // Only the first call's ttf is stored; later calls for the same font ignore their ttf
            // argument.
            info.ttf = ttf;
            fonts.put(pdFont.getCOSObject(), info);
        }
        return info;
    }

    /**
     * 在原路径上把 y 轴翻转为自页面顶部向下
     */
    public static void flipYCoords(GeneralPath path, int pageHeight) {
        // Maps y to pageHeight - y, so with a height of 842 a point at y 800 moves to y 42.
        path.transform(new AffineTransform(1, 0, 0, -1, 0, pageHeight));
    }

    /**
     * 路径（单位为点）转为 OFD 缩略路径数据，单位毫米，如 "M 0 0 L 3.5278 0 C"
     */
    public static String toPathData(GeneralPath path) {
        StringBuilder data = new StringBuilder();
        double[] coords = new double[6];
        // A null transform reads the path exactly as stored.
        for (PathIterator it = path.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(coords);
            int points;
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    data.append("M");
                    points = 1;
                    break;
                case PathIterator.SEG_LINETO:
                    data.append("L");
                    points = 1;
                    break;
                case PathIterator.SEG_QUADTO:
                    data.append("Q");
                    points = 2;
                    break;
                case PathIterator.SEG_CUBICTO:
                    data.append("B");
                    points = 3;
                    break;
                // Close segments write "C" with no coordinates.
                default:
                    data.append("C");
                    points = 0;
                    break;
            }
            // Only the first points*2 slots of the reused coords array belong to this segment.
            // Each value is multiplied by 0.352778 mm per point, so a quadratic segment with
            // control (2, 2) ending at (4, 0) writes "Q 0.7056 0.7056 1.4111 0".
            for (int i = 0; i < points * 2; i++) {
                data.append(' ').append(FileUtils2.formatNumber(coords[i] * 0.352778));
            }
            data.append(' ');
        }
        // Every segment leaves a trailing space; trim removes the last one.
        return data.toString().trim();
    }
}
