/*
 * Loads a sample PDF and renders its first page through PageImageRenderer at one pixel per point.
 * It writes the image as a PNG beside the source, named by appending ".png" to the file name.
 */
package belsarix.render;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;

import belsarix.SamplePaths;

public class OfdRenderT {

    public static void main(String[] args) throws IOException {
        File file = new File(SamplePaths.sampleDir, "qlky8omj.pdf");
        try (PDDocument document = PDDocument.load(file)) {
            PageImageRenderer renderer = new PageImageRenderer(document);
            BufferedImage bim = renderer.renderPage(0);
            ImageIO.write(bim, "PNG", new File(file.getParentFile(), file.getName() + ".png"));
        }
    }
}
