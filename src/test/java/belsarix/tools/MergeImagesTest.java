package belsarix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ofdspec.CTPageBlock;
import org.ofdspec.Page;
import org.ofdspec.Pages;
import org.ofdspec.Res;

class MergeImagesTest {
    @TempDir
    File dir;

    static File image(File dir, String name, String format, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        File file = new File(dir, name);
        ImageIO.write(image, format, file);
        return file;
    }

    @Test
    void createOfdWritesOnePagePerImage() throws Exception {
        File png = image(dir, "a.png", "png", 200, 100);
        File jpg = image(dir, "b.jpg", "jpg", 50, 80);
        File ofd = new File(dir, "images.ofd");

        int added = MergeImages.createOfd(Arrays.asList(png.getPath(), jpg.getPath()), ofd);

        assertEquals(2, added);
        OfdReader reader = new OfdReader();
        reader.openWithoutUnzip(ofd);
        List<Pages.Page> pages = reader.document.getPages().getPage();
        assertEquals(2, pages.size());
        Res res = reader.readEntry(Res.class, reader.docBase + reader.document.getCommonData().getDocumentRes().get(0));
        List<Res.MultiMedias.MultiMedia> media = ((Res.MultiMedias) res.getChildren().get(0)).getMultiMedia();
        assertEquals(2, media.size());
        for (int i = 0; i < 2; i++) {
            assertNotNull(new java.util.zip.ZipFile(ofd).getEntry(reader.docBase + res.getBaseLoc() + "/" + media.get(i).getMediaFile()));
            Page page = reader.readEntry(Page.class, reader.docBase + pages.get(i).getBaseLoc());
            List<Object> objects = page.getContent().getLayer().get(0).getChildren();
            assertEquals(1, objects.size());
            CTPageBlock.ImageObject image = (CTPageBlock.ImageObject) objects.get(0);
            assertEquals(media.get(i).getID(), image.getResourceID());
        }
        assertEquals("png", media.get(0).getFormat());
        assertEquals("jpg", media.get(1).getFormat());
        String[] box = reader.readEntry(Page.class, reader.docBase + pages.get(0).getBaseLoc()).getArea().getPhysicalBox().split(" ");
        assertEquals(200 * 0.352778, Double.parseDouble(box[2]), 0.001);
        assertEquals(100 * 0.352778, Double.parseDouble(box[3]), 0.001);
    }
}
