/*
 * Builds PNG, JPEG and multi-page TIFF files, packs them with MergeImages, and reads each package
 * back with OfdReader, checking every page's size, its media format and the stored bytes. One test
 * also reaches the private TIFF splitting step by reflection and checks its order and naming.
 */
package belsarix.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ofdspec.CTPageBlock;
import org.ofdspec.Page;
import org.ofdspec.Pages;
import org.ofdspec.Res;

import belsarix.FileUtils2;

class MergeImagesTest {
    @TempDir
    File dir;

    /**
     * Setting pixel (1, 1) requires both sides to be at least 2 pixels, otherwise setRGB throws.
     */
    static File image(File dir, String name, String format, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        File file = new File(dir, name);
        ImageIO.write(image, format, file);
        return file;
    }

    /** A TIFF with one page per width, each 40 pixels high. */
    static File tiff(File dir, String name, int... widths) throws Exception {
        // Parent folders are created first so that nested names such as "one/s.Tiff" can be
        // written.
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        // This needs an ImageIO writer for TIFF; next() throws if none is registered.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int width : widths) {
                writer.writeToSequence(new IIOImage(new BufferedImage(width, 40, BufferedImage.TYPE_INT_RGB), null, null), null);
            }
            writer.endWriteSequence();
        }
        return file;
    }

    /** Each page as "width x height format" in pixels, checking its one ImageObject; collects the image files. */
    static List<String> pages(File ofd, List<byte[]> files) throws Exception {
        OfdReader reader = new OfdReader();
        reader.openWithoutUnzip(ofd);
        Res res = reader.readEntry(Res.class, reader.docBase + "DocumentRes.xml");
        List<Res.MultiMedias.MultiMedia> media = ((Res.MultiMedias) res.getChildren().get(0)).getMultiMedia();
        List<String> pages = new ArrayList<>();
        try (ZipFile zip = new ZipFile(ofd)) {
            for (Pages.Page p : reader.document.getPages().getPage()) {
                Page page = reader.readEntry(Page.class, reader.docBase + p.getBaseLoc());
                List<Object> objects = page.getContent().getLayer().get(0).getChildren();
                assertEquals(1, objects.size());
                CTPageBlock.ImageObject image = (CTPageBlock.ImageObject) objects.get(0);
                String box = page.getArea().getPhysicalBox();
                assertEquals(box, image.getBoundary());
                // A page's image is matched to its MultiMedia by resource ID, and get() fails the
                // test when no entry matches.
                Res.MultiMedias.MultiMedia m = media.stream().filter(x -> x.getID() == image.getResourceID()).findFirst().get();
                ZipEntry entry = zip.getEntry(reader.docBase + res.getBaseLoc() + "/" + m.getMediaFile());
                files.add(FileUtils2.readBytes(zip.getInputStream(entry)));
                String[] size = box.split(" ");
                // Dividing each box extent by 0.352778 and rounding gives back the pixel count; a
                // 200-pixel width, for example, expects an extent of about 70.56.
                pages.add(Math.round(Float.parseFloat(size[2]) / 0.352778F) + "x"
                        + Math.round(Float.parseFloat(size[3]) / 0.352778F) + " " + m.getFormat());
            }
        }
        return pages;
    }

    @Test
    void createOfdWritesOnePagePerImage() throws Exception {
        File png = image(dir, "a.png", "png", 200, 100);
        File jpg = image(dir, "b.jpg", "jpg", 50, 80);
        File ofd = new File(dir, "images.ofd");

        assertEquals(2, MergeImages.createOfd(Arrays.asList(png.getPath(), jpg.getPath()), ofd));

        List<byte[]> files = new ArrayList<>();
        assertEquals(Arrays.asList("200x100 png", "50x80 jpg"), pages(ofd, files));
        // The stored image files must match the source files byte for byte, so PNG and JPEG inputs
        // are kept as they are.
        assertArrayEquals(Files.readAllBytes(png.toPath()), files.get(0));
        assertArrayEquals(Files.readAllBytes(jpg.toPath()), files.get(1));
    }

    @Test
    void createOfdSplitsTiffsAndKeepsFilesNoReaderTakes() throws Exception {
        File tif = tiff(dir, "c.TIF", 30, 40, 50);
        File text = new File(dir, "notes.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        File bare = image(dir, "photo", "png", 20, 10);
        File ofd = new File(dir, "images.ofd");

        List<String> paths = Arrays.asList(tif.getPath(), text.getPath(), new File(dir, "missing.png").getPath(), bare.getPath());
        // Three TIFF pages plus the text file plus the file with no extension make 5 pages; the
        // missing path adds none.
        assertEquals(5, MergeImages.createOfd(paths, ofd));

        // TIFF pages come out as PNG. The text file still gets a 500x500 page with format "txt",
        // and the file with no extension gets an empty format.
        assertEquals(Arrays.asList("30x40 png", "40x40 png", "50x40 png", "500x500 txt", "20x10 "), pages(ofd, new ArrayList<>()));
    }

    @Test
    void createOfdCountsNoPageWhenTheFileCannotBeSaved() throws Exception {
        // Passing a directory as the target makes saving fail, and the count returned is then 0.
        assertEquals(0, MergeImages.createOfd(Collections.singletonList(image(dir, "a.png", "png", 20, 30).getPath()), dir));
    }

    @Test
    void createOfdWithPasswordEncryptsTheSamePackage() throws Exception {
        List<String> paths = Collections.singletonList(image(dir, "a.png", "png", 20, 30).getPath());
        File plain = new File(dir, "plain.ofd");
        File locked = new File(dir, "locked.ofd");
        MergeImages.createOfd(paths, plain);

        // The protected package is compared entry by entry with a plain package built from the
        // same input.
        assertEquals(1, MergeImages.createOfdWithPassword(paths, locked, "secret"));

        net.lingala.zip4j.core.ZipFile zip = new net.lingala.zip4j.core.ZipFile(locked);
        assertTrue(zip.isEncrypted());
        zip.setPassword("wrong");
        assertThrows(net.lingala.zip4j.exception.ZipException.class, () -> zip.extractAll(new File(dir, "wrong").getPath()));
        File out = new File(dir, "out");
        zip.setPassword("secret");
        zip.extractAll(out.getPath());
        try (ZipFile expected = new ZipFile(plain)) {
            assertEquals(expected.size(), FileUtils.listFiles(out, null, true).size());
            for (ZipEntry entry : Collections.list(expected.entries())) {
                String want = new String(FileUtils2.readBytes(expected.getInputStream(entry)), "UTF-8");
                String got = new String(Files.readAllBytes(new File(out, entry.getName()).toPath()), "UTF-8");
                // DocID differs between the two runs, so it is removed from both texts before they
                // are compared.
                String docId = "<ofd:DocID>\\w+</ofd:DocID>";
                assertEquals(want.replaceAll(docId, ""), got.replaceAll(docId, ""), entry.getName());
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void tiffSplitKeepsOrderIgnoresCaseAndKeepsSameNamesApart() throws Exception {
        File one = tiff(dir, "one/s.Tiff", 10, 20);
        File two = tiff(dir, "two/s.tif", 30);
        // expandTiffFiles is private static and takes the paths plus a folder for the split pages.
        Method expand = MergeImages.class.getDeclaredMethod("expandTiffFiles", List.class, File.class);
        expand.setAccessible(true);
        File tmp = new File(dir, "tmp");
        tmp.mkdirs();

        // The result has 4 entries: two pages from the first TIFF, "a.png" passed through at index
        // 2, and one page from the second TIFF, while the missing TIFF adds nothing. The
        // extensions ".Tiff" and ".tif" are both recognised.
        List<String> result = (List<String>) expand.invoke(null,
                Arrays.asList(one.getPath(), "a.png", two.getPath(), new File(dir, "missing.tif").getPath()), tmp);

        assertEquals(4, result.size());
        assertEquals("a.png", result.get(2));
        // The -1 only fills index 2, which is skipped. Widths 10, 20 and 30 prove that the two
        // TIFFs named "s" in different folders did not overwrite each other's pages.
        int[] widths = {10, 20, -1, 30};
        for (int i : new int[] {0, 1, 3}) {
            assertTrue(result.get(i).endsWith(".png"));
            assertEquals(widths[i], ImageIO.read(new File(result.get(i))).getWidth());
        }
    }
}
