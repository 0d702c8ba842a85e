/*
 * Renders the first page of a sample PDF with PDFBox's standard PDFRenderer and writes it as a PNG
 * beside the source, named by appending ".png".
 */
package belsarix.tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import belsarix.SamplePaths;

public class CustomPageDrawer {

    public static void main(String[] args) throws IOException {
        File file = new File(SamplePaths.sampleDir, "0006-jh.zy.hy.2012-L-00001.pdf");
        try (PDDocument document = PDDocument.load(file)) {
            PDFRenderer renderer = new PDFRenderer(document);
            // With only a page index, renderImage draws at scale 1, one pixel per point, in RGB.
            BufferedImage bim = renderer.renderImage(0);
            ImageIO.write(bim, "PNG", new File(file.getParentFile(), file.getName() + ".png"));
        }
    }
}
