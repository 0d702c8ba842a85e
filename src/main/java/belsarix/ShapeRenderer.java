/*
 * Rasterizes filled areas, single glyphs and glyph runs from PDF page coordinates (y up) into
 * anti-aliased ARGB images. renderArea keeps that orientation, with row 0 at the bottom.
 * renderGlyph and renderRun flip vertically so their images read upright, and renderRun also turns
 * its frame into a top-down page position before placing the image. scaleImage resizes or mirrors
 * an existing image. Each method creates and disposes its own Graphics2D.
 */
package belsarix;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import ofd.layout.PageContent;

import org.apache.pdfbox.util.Matrix;

/**
 * 把无法写成 OFD 矢量对象的内容（图案与渐变填充、无 unicode 的字形、轮廓字形串）栅格化为图像，每点一像素。
 */
public final class ShapeRenderer {

    private ShapeRenderer() {
    }

    /**
     * 按比例缩放图像；比例为负时翻转，如 sy 为 -1 时上下翻转
     */
    public static BufferedImage scaleImage(BufferedImage image, double sx, double sy) {
        // Sizes use the absolute scale, rounded and at least 1 pixel: a 100×50 image with sx 0.5
        // and sy -1 becomes 50×50.
        int width = Math.max(1, (int) Math.round(image.getWidth() * Math.abs(sx)));
        int height = Math.max(1, (int) Math.round(image.getHeight() * Math.abs(sy)));
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // For a negative scale the origin first moves to the far edge, so the mirrored image stays
        // inside the canvas. With sy -1 and height 50, source y 0 lands at y 50 and source y 50 at
        // y 0.
        g.translate(sx < 0 ? width : 0, sy < 0 ? height : 0);
        g.scale(sx, sy);
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return result;
    }

    /**
     * 以 paint 填充区域 area（PDF 页面坐标，y 轴向上）。bounds 先被裁到页面之内，图像的第 0 行对应 bounds 的下边。
     * 区域为空时返回 null。
     */
    public static BufferedImage renderArea(Area area, Rectangle bounds, Paint paint, int pageWidth, int pageHeight) {
        // The caller's bounds object is changed in place, so it also receives the clipped
        // rectangle. For example, bounds (-10, 5, 50, 20) on a page 40 wide become (0, 5, 40, 20).
        bounds.setBounds(bounds.intersection(new Rectangle(0, 0, pageWidth, pageHeight)));
        if (bounds.isEmpty()) {
            return null;
        }
        BufferedImage image = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Shifts page point (bounds.x, bounds.y) to pixel (0, 0) with no flip, so higher page y
        // goes to later rows.
        g.translate(-bounds.x, -bounds.y);
        g.setPaint(paint);
        g.fill(area);
        g.dispose();
        return image;
    }

    /**
     * 栅格化一个字形（PDF 页面坐标）。图像左边对齐文字原点，下边对齐基线，宽高取字形外框的宽高。
     */
    public static BufferedImage renderGlyph(Shape glyph, Matrix textRenderingMatrix, Paint paint) {
        // getBounds gives the smallest integer rectangle around the outline. A blank glyph such as
        // a space has an empty one, and the method returns null.
        Rectangle bounds = glyph.getBounds();
        if (bounds.isEmpty()) {
            return null;
        }
        BufferedImage image = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // These three steps map page point (x, y) to pixel (x - tx, height - (y - ty)), where tx
        // and ty are the matrix translation. The text origin lands at the bottom-left corner, and
        // a point height units above the baseline reaches row 0.
        g.translate(0, bounds.height);
        g.scale(1, -1);
        g.translate(-textRenderingMatrix.getTranslateX(), -textRenderingMatrix.getTranslateY());
        g.setPaint(paint);
        g.fill(glyph);
        g.dispose();
        return image;
    }

    /**
     * 把一串轮廓字形（PDF 页面坐标）画成一张正向的图像，并按字形外框放到页面上。
     */
    public static PageContent.ImageElement renderRun(PageContent.PageData wpage, Shape[] shapes, PageContent.Word run,
                                                     long objectId, int zIndex) {
        // 空白字形（如空格）没有轮廓，其外框 (0, 0, 0, 0) 不计入；全是空白字形时外框为空
        Rectangle2D box = new Rectangle2D.Double();
        for (Shape shape : shapes) {
            Rectangle2D bounds = shape.getBounds2D();
            if (!bounds.isEmpty()) {
                box = box.isEmpty() ? bounds : box.createUnion(bounds);
            }
        }
        // getBounds rounds the union outward to whole points. If every shape is blank, the union
        // stays (0, 0, 0, 0) and the 1-pixel minimum still gives a 1×1 transparent image.
        Rectangle frame = box.getBounds();
        frame.width = Math.max(1, frame.width);
        frame.height = Math.max(1, frame.height);
        BufferedImage image = new BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Maps (x, y) to (x - frame.x, frame.y + frame.height - y), so the top of the frame
        // becomes row 0 and the run reads upright.
        AffineTransform upright = new AffineTransform(1, 0, 0, -1, -frame.x, frame.y + frame.height);
        g.setTransform(upright);
        g.setPaint(run.color);
        for (Shape shape : shapes) {
            g.fill(shape);
        }
        g.dispose();
        PageContent.ImageElement element = new PageContent.ImageElement(image, objectId, "png", zIndex);
        // Converted to a top-down y only after drawing, because the transform above needs the
        // page-space y. On a page 842 high, a frame at y 100 with height 20 moves to y 722.
        frame.y = wpage.height - frame.y - frame.height;
        OfdRenderEngine.setImageBox(wpage, element, frame);
        return element;
    }
}
