/*
 * Builds an OFD with one page per input image. TIFF inputs are first split into per-page PNG files
 * in a fresh temp folder. For each image, a page is added, an image is imported into a new layer,
 * and the image's boundary is sized from its pixel dimensions. The temp folder is then deleted and
 * the package saved, with an optional password. The return value counts the pages that were added.
 */
package belsarix.tools;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofdspec.CTImage;
import org.ofdspec.CTLayer;
import org.ofdspec.Page;

import belsarix.FileUtils2;
import belsarix.OfdWriter;

//输入TIF，转PNG，转OFD
public class MergeImages {

    /**
     * Shared logger for per-image and save failures.
     */
    private static final Log log = LogFactory.getLog(MergeImages.class);

    public static void main(String[] args) throws Exception {
        List<String> imagePaths = new ArrayList<>();
        imagePaths.add("C:/Users/sample/Pictures/Camera Roll/231.png");
        File ofdfile = new File("D:/workspace.java/ofd-viewer/public/sample/images.ofd");
        createOfd(imagePaths, ofdfile);
    }


    /**
     * Same as createOfd, but the password is passed on to the writer's save. The page count
     * follows the same rules.
     */
    public static int createOfdWithPassword(List<String> imagePaths, File ofdfile, String password) {
        return buildOfd(imagePaths, ofdfile, password);
    }

    /**
     * Returns the number of pages added. An image that fails is logged and skipped, so the count
     * can be smaller than the list. A failed save gives 0.
     */
    public static int createOfd(List<String> imagePaths, File ofdfile) {
        return buildOfd(imagePaths, ofdfile, null);
    }

    /**
     * 将所有图片（imagePaths）组成一个OFD，每张图片一页
     *
     */
    private static int buildOfd(List<String> imagePaths, File ofdfile, String password) {
        int pageCount = 0;
        OfdWriter writer = new OfdWriter();
        // A random UUID subfolder under the writer's temp directory keeps extracted TIFF pages
        // apart from other runs.
        File tmpDir = new File(writer.tempDir, UUID.randomUUID().toString());
        tmpDir.mkdirs();
        // After expansion, the list holds the non-TIFF paths plus one PNG path per readable TIFF
        // page, in input order.
        imagePaths = expandTiffFiles(imagePaths, tmpDir);

        for (String path : imagePaths) {
            try {
                File imgfile = new File(path);
                Dimension d2 = readImageSize(imgfile);
                // An image with no matching ImageIO reader still gets a page, sized 500 by 500.
                if (d2 == null) {
                    d2 = new Dimension(500, 500);
                }
                writer.nextId();
                Page page = writer.addPage(d2.width, d2.height);
                CTLayer ctlayer = OfdWriter.addLayer(page);
                CTImage ctimage = writer.importImage(imgfile);
                // pixels at 72 dpi (one per point) to millimetres
                float width = d2.width * 0.352778F;
                float height = d2.height * 0.352778F;
                // Boundary values are in millimetres; for example, an 800 by 600 image gives
                // roughly "0 0 282.2224 211.6668".
                ctimage.setBoundary("0 0 " + width + " " + height);
                OfdWriter.addImage(ctlayer, ctimage);
                pageCount++;
            } catch (Exception e) {
                // A failing image is logged and pageCount is not incremented, but the loop goes on
                // with the next path.
                log.error("", e);
            }
        }
        // The temp folder is removed before saving, whether or not any page succeeded.
        FileUtils2.deleteDirectory(tmpDir);

        try {
            // A failed save is logged and counts no page.
            writer.save(ofdfile, password);
        } catch (Exception e) {
            log.error("", e);
            pageCount = 0;
        }
        return pageCount;
    }

    /**
     * The extension check ignores case, so "SCAN.TIF" is split too. A TIFF's pages take its place
     * in the list.
     */
    private static List<String> expandTiffFiles(List<String> imagePaths, File tmpDir) {
        List<String> result = new ArrayList<>();
        for (String path : imagePaths) {
            String img2 = path.toLowerCase();
            if (img2.endsWith(".tif") || img2.endsWith(".tiff")) {
                splitTiffPages(path, result, tmpDir);
            } else {
                result.add(path);
            }
        }
        return result;
    }

    /**
     * 分离每页图片
     */
    private static void splitTiffPages(String path, List<String> result, File tmpDir) {
        InputStream is = null;
        ImageInputStream iis = null;
        try {
            // Both the raw stream and the ImageIO stream are kept so the finally block can close
            // each.
            iis = ImageIO.createImageInputStream(is = new FileInputStream(new File(path)));
            Iterator<ImageReader> iterator = ImageIO.getImageReaders(iis);
            // When no reader accepts the file, the TIFF contributes no pages and nothing is
            // logged.
            if (iterator == null || !iterator.hasNext()) {
                return;
            }
            ImageReader reader = iterator.next();
            reader.setInput(iis);
            // Passing true makes the reader scan the whole file to count its images.
            int numPage = reader.getNumImages(true);

            File file = new File(path);	//读取图片地址
            String picType = "png";	//转化后的格式

            String fileName = file.getName();
            // Strips the last extension: "scan.tif" becomes "scan".
            int indexSuffixPoint = fileName.lastIndexOf('.');
            if (indexSuffixPoint != -1) {
                fileName = fileName.substring(0, indexSuffixPoint);
            }

            for (int i = 0; i < numPage; i++) {
                BufferedImage image;
                try {
                    image = reader.read(i);
                    // Prefixing the current list size keeps names unique when two TIFFs share a
                    // base name. For example, the first page of a second "scan.tif", added when
                    // the list holds 3 entries, becomes "3_scan0.png". A page whose read fails is
                    // skipped without adding a path.
                    File target = new File(tmpDir, result.size() + "_" + fileName + i + ".png");
                    result.add(target.getAbsolutePath());
                    ImageIO.write(image, picType, target);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            reader.dispose();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils2.closeQuietly(iis);
            FileUtils2.closeQuietly(is);
        }
    }


    /**
     * Reads the width and height of the first image only (index 0) from the file's header through
     * ImageIO. Returns null when no reader recognises the format.
     */
    private static Dimension readImageSize(File imgfile) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(imgfile)) {
            //Get the reader
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new Dimension(reader.getWidth(0), reader.getHeight(0));
            } finally {
                reader.dispose();
            }
        }
    }
}
