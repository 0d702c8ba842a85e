/*
 * Turns one PDF page into a BufferedImage and hands the drawing itself to OfdRenderEngine.
 * renderPage sizes the image from the crop box, swapping width and height for quarter-turn
 * rotations. It clears the image to a background colour, then sets scale, translation and rotation
 * on the Graphics2D before the engine draws onto it. Only the constructor's document is kept, so
 * one instance can render any of its pages.
 */
package belsarix.render;

import ofd.paint.ImageColorMode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import belsarix.OfdRenderEngine;

public final class PageImageRenderer {

    // the document whose pages are rendered
    private PDDocument document = null;

    public PageImageRenderer(PDDocument document) {
        this.document = document;
    }

    public final BufferedImage renderPage(int pageIndex) throws IOException {
        // Scale 1 gives one pixel per PDF point, so a 612 by 792 point crop box becomes a 612 by
        // 792 pixel image.
        float scale = 1f;
        ImageColorMode imageType = ImageColorMode.RGB;

        PDPage page = document.getPage(pageIndex);

        PDRectangle cropBox = page.getCropBox();
        float widthPt = cropBox.getWidth();
        float heightPt = cropBox.getHeight();
        int widthPx = Math.round(widthPt * scale);
        int heightPx = Math.round(heightPt * scale);

        int rotationAngle = page.getRotation();

        BufferedImage image;
        // At 90 or 270 the page lies on its side, so the 612 by 792 example becomes 792 wide and
        // 612 high.
        if (rotationAngle == 90 || rotationAngle == 270) {
            image = new BufferedImage(heightPx, widthPx, imageType.getModeCode());
        } else {
            image = new BufferedImage(widthPx, heightPx, imageType.getModeCode());
        }

        // use a transparent background with ARGB images
        Graphics2D graphics = image.createGraphics();
        if (imageType == ImageColorMode.ARGB) {
            graphics.setBackground(new Color(0, 0, 0, 0));
        } else {
            graphics.setBackground(Color.WHITE);
        }
        graphics.clearRect(0, 0, image.getWidth(), image.getHeight());

        graphics.scale(scale, scale);

        // rotate the drawing area to match the page rotation
        if (rotationAngle != 0) {
            float translateX = 0;
            float translateY = 0;
            switch (rotationAngle) {
                case 90:
                    translateX = cropBox.getHeight();
                    break;
                case 180:
                    translateX = cropBox.getWidth();
                    translateY = cropBox.getHeight();
                    break;
                case 270:
                    translateY = cropBox.getWidth();
                    break;
                default:
                    break;
            }
            // Translating before rotating brings the turned page back into the image. At 90 with a
            // 612 by 792 box, page point (0,792) rotates to (-792,0), and the 792 shift moves it
            // to (0,0).
            graphics.translate(translateX, translateY);
            graphics.rotate((float)Math.toRadians(rotationAngle));
        }

        OfdRenderEngine engine = new OfdRenderEngine();
        engine.renderPage(graphics, page, page.getCropBox());
        graphics.dispose();
        return image;
    }
}
