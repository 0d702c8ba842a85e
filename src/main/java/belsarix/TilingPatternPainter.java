/*
 * Builds a Java2D Paint for a PDF tiling pattern in three steps. It first measures one cell, XStep
 * by YStep, in user space and on the device to size a cell image. It then has the shared engine
 * draw the pattern content into that image. Finally it anchors a TexturePaint at the cell's
 * user-space origin. The engine supplies both the initial matrix and the drawing, so the painter
 * holds no state of its own beyond that reference.
 */
package belsarix;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.util.Matrix;

/**
 * 平铺图案：把一个图案单元画成图像，再以 TexturePaint 按 XStep、YStep 铺满。
 */
final class TilingPatternPainter {
    private final OfdRenderEngine engine;

    TilingPatternPainter(OfdRenderEngine engine) {
        this.engine = engine;
    }

    /**
     * @param colorSpace    无色图案的颜色空间，有色图案为 null
     * @param color         无色图案的颜色，有色图案为 null
     * @param baseTransform 设备变换，决定单元图像的分辨率
     */
    Paint createPaint(PDTilingPattern pattern, PDColorSpace colorSpace, PDColor color, AffineTransform baseTransform)
            throws IOException {
        AffineTransform toUser = Matrix.concatenate(engine.getInitialMatrix(), pattern.getMatrix()).createAffineTransform();
        PDRectangle bbox = pattern.getBBox();
        // A zero step falls back to the bounding box size, and a negative step counts by its
        // magnitude.
        double xStep = Math.abs(pattern.getXStep()) == 0 ? bbox.getWidth() : Math.abs(pattern.getXStep());
        double yStep = Math.abs(pattern.getYStep()) == 0 ? bbox.getHeight() : Math.abs(pattern.getYStep());
        // 图案空间中一个单元在用户空间与设备上的大小
        double userWidth = xStep * Math.hypot(toUser.getScaleX(), toUser.getShearY());
        double userHeight = yStep * Math.hypot(toUser.getShearX(), toUser.getScaleY());
        double deviceScaleX = Math.hypot(baseTransform.getScaleX(), baseTransform.getShearY());
        double deviceScaleY = Math.hypot(baseTransform.getShearX(), baseTransform.getScaleY());
        // Rounded up and at least 1 pixel, so even a tiny cell gets an image.
        int width = Math.max(1, (int) Math.ceil(userWidth * deviceScaleX));
        int height = Math.max(1, (int) Math.ceil(userHeight * deviceScaleY));

        // 单元图像的第 0 行对应单元的下边，与页面的 y 轴向上一致
        BufferedImage cell = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = cell.createGraphics();
        // Maps pattern point (llx, lly) to pixel (0, 0) and one step to the full image. With a
        // lower-left x of 5, XStep 10 and width 20, pattern x 15 reaches pixel 20, the right edge.
        AffineTransform cellTransform = AffineTransform.getScaleInstance(width / xStep, height / yStep);
        cellTransform.translate(-bbox.getLowerLeftX(), -bbox.getLowerLeftY());
        engine.runTilingPattern(g, pattern, colorSpace, color, new Matrix(cellTransform));
        g.dispose();

        Point2D origin = toUser.transform(new Point2D.Double(bbox.getLowerLeftX(), bbox.getLowerLeftY()), null);
        // TexturePaint stretches the cell image over this rectangle and repeats it from the
        // origin, so tiles follow the steps in user space whatever the image's pixel size.
        return new TexturePaint(cell, new Rectangle2D.Double(origin.getX(), origin.getY(), userWidth, userHeight));
    }
}
