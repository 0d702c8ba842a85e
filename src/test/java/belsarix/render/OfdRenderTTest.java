package belsarix.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import belsarix.SamplePaths;
import belsarix.SamplePdf;
import belsarix.tools.CustomPageDrawer;

/**
 * The mains read their PDFs from SamplePaths.sampleDir under the working folder, which the test
 * creates and removes.
 */
class OfdRenderTTest {
    private final File samples = new File(SamplePaths.sampleDir);

    @AfterEach
    void removeSamples() {
        for (String name : new String[] {"qlky8omj.pdf", "0006-jh.zy.hy.2012-L-00001.pdf"}) {
            new File(samples, name).delete();
            new File(samples, name + ".png").delete();
        }
        samples.delete();
    }

    /** PDF (x, y) in points to the pixel of the 1:1 image, y turned downwards. */
    private static int rgb(BufferedImage image, int x, int y) {
        return image.getRGB(x, 842 - y) & 0xffffff;
    }

    private static boolean hasDark(BufferedImage image, int x0, int x1, int y0, int y1) {
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                int c = image.getRGB(x, y);
                if (((c >> 16) & 0xff) < 100 && ((c >> 8) & 0xff) < 100 && (c & 0xff) < 100) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void ofdRenderTPaintsThePage() throws Exception {
        samples.mkdirs();
        SamplePdf.write(new File(samples, "qlky8omj.pdf"), 0);
        OfdRenderT.main(new String[0]);
        BufferedImage image = ImageIO.read(new File(samples, "qlky8omj.pdf.png"));
        assertEquals(595, image.getWidth());
        assertEquals(842, image.getHeight());
        assertEquals(0xff0000, rgb(image, 150, 125));
        assertEquals(0x00c000, rgb(image, 340, 130));
        assertEquals(0xffffff, rgb(image, 150, 200));
        // Helvetica text above the 750 baseline, DejaVu text above the 700 one
        assertTrue(hasDark(image, 72, 180, 842 - 768, 842 - 750));
        assertTrue(hasDark(image, 72, 210, 842 - 718, 842 - 700));
        // the tiling pattern: a blue cell, then the white gap beside it
        assertEquals(0x0000ff, rgb(image, 365, 305));
        assertEquals(0xffffff, rgb(image, 375, 305));
        // the axial shading runs from yellow to blue
        int left = rgb(image, 102, 330);
        int right = rgb(image, 248, 330);
        assertTrue((left & 0xff) < 80 && (right & 0xff) > 180, Integer.toHexString(left) + " " + Integer.toHexString(right));
    }

    @Test
    void customPageDrawerPaintsThePageWithPdfBox() throws Exception {
        samples.mkdirs();
        SamplePdf.write(new File(samples, "0006-jh.zy.hy.2012-L-00001.pdf"), 0);
        CustomPageDrawer.main(new String[0]);
        BufferedImage image = ImageIO.read(new File(samples, "0006-jh.zy.hy.2012-L-00001.pdf.png"));
        assertEquals(595, image.getWidth());
        assertEquals(0xff0000, rgb(image, 150, 125));
    }

    @Test
    void turnedPageGivesLandscapeImage() throws Exception {
        File pdf = SamplePdf.write(File.createTempFile("turned", ".pdf"), 90);
        try (PDDocument doc = PDDocument.load(pdf)) {
            BufferedImage image = new PageImageRenderer(doc).renderPage(0);
            assertEquals(842, image.getWidth());
            assertEquals(595, image.getHeight());
            // the red rectangle at PDF (100..200, 100..150) lands at x 100..150, y 100..200
            assertEquals(0xff0000, image.getRGB(125, 150) & 0xffffff);
        } finally {
            pdf.delete();
        }
    }
}
