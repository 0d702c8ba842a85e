/*
 * Converts PDFs built by SamplePdf, or drawn inline with PDFBox, by calling PdfToOfd.main, then
 * reopens each package with OfdReader and checks the result against what was drawn. The checks
 * cover page sizes, object boundaries, resources, links and outline targets. The comparator test
 * needs no conversion: it builds PageContent values directly and checks that equal sort keys
 * compare as zero. The last test drives OfdRenderEngine and OfdWriter by hand so that a staging
 * folder can be blocked between rendering and drawing.
 */
package belsarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ofdspec.CTAction;
import org.ofdspec.CTCGTransform;
import org.ofdspec.CTGraphicUnit;
import org.ofdspec.CTOutlineElem;
import org.ofdspec.CTPageBlock;
import org.ofdspec.Page;
import org.ofdspec.Pages;
import org.ofdspec.Res;
import org.ofdspec.TextCode;

import ofd.layout.PageContent;

import belsarix.render.PageImageRenderer;
import belsarix.tools.ExtractTextTool;
import belsarix.tools.OfdReader;

class PdfToOfdTest {
    @TempDir
    File dir;

    /**
     * PdfToOfd.main writes its output next to the input, with ".ofd" appended to the full path, so
     * the test can find the file without being told. The assertion fails the test early if no
     * package was written.
     */
    private File convert(File pdf) throws Exception {
        PdfToOfd.main(new String[] {pdf.getPath()});
        File ofd = new File(pdf.getPath() + ".ofd");
        assertTrue(ofd.isFile());
        return ofd;
    }

    /**
     * Every letter is turned into a space, so a box such as "0 0 210 297" and path data such as "M
     * 1 2 L 3 4" both parse as plain numbers; the second gives [1, 2, 3, 4]. A string with no
     * digits leaves one empty part, and parseDouble throws on it.
     */
    private static double[] numbers(String text) {
        String[] parts = text.replaceAll("[A-Za-z]", " ").trim().split("\\s+");
        double[] values = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Double.parseDouble(parts[i]);
        }
        return values;
    }

    /**
     * The index follows the page order in Document.xml, not the order of entry names. Each page's
     * BaseLoc is relative to docBase, so the two are joined to make the zip entry name.
     */
    private static Page page(OfdReader reader, int index) throws Exception {
        return reader.readEntry(Page.class, reader.docBase + reader.document.getPages().getPage().get(index).getBaseLoc());
    }

    @Test
    void convertsTextPathsImagesLinksAndOutlines() throws Exception {
        File ofd = convert(SamplePdf.write(new File(dir, "sample.pdf"), 0));
        OfdReader reader = new OfdReader();
        reader.openWithoutUnzip(ofd);
        ZipFile zip = new ZipFile(ofd);
        List<Pages.Page> pages = reader.document.getPages().getPage();
        assertEquals(2, pages.size());

        String text = ExtractTextTool.extractText(ofd);
        assertTrue(text.contains(SamplePdf.HELVETICA_TEXT) && text.contains(SamplePdf.DEJAVU_TEXT)
                && text.contains(SamplePdf.PAGE2_TEXT), text);

        // the embedded TrueType font is a file of the package
        Res pubRes = reader.readEntry(Res.class, reader.docBase + "PublicRes.xml");
        Long embedded = null;
        // PublicRes.xml is expected to hold its Fonts element as its first child. A font file is
        // looked up under the resource BaseLoc, and the ID of the last font that has a file is
        // kept for later.
        for (Res.Fonts.Font font : ((Res.Fonts) pubRes.getChildren().get(0)).getFont()) {
            if (font.getFontFile() != null) {
                assertNotNull(zip.getEntry(reader.docBase + pubRes.getBaseLoc() + "/" + font.getFontFile()));
                embedded = font.getID();
            }
        }
        assertNotNull(embedded);

        Page first = page(reader, 0);
        // The physical box reads as [x, y, width, height]; only the width (box[2]) and height
        // (box[3]) serve as limits below.
        double[] box = numbers(first.getArea().getPhysicalBox());
        List<CTGraphicUnit> texts = new ArrayList<>();
        int paths = 0;
        int images = 0;
        for (Object object : first.getContent().getLayer().get(0).getChildren()) {
            double[] b = numbers(((CTGraphicUnit) object).getBoundary());
            // Each boundary must have a positive size, a non-negative origin, and must end inside
            // the page. For example, on a page 210 wide, a box at x 150 that is 70 wide fails.
            assertTrue(b[2] > 0 && b[3] > 0 && b[0] >= 0 && b[1] >= 0 && b[0] + b[2] <= box[2] && b[1] + b[3] <= box[3],
                    ((CTGraphicUnit) object).getBoundary());
            if (object instanceof CTPageBlock.TextObject) {
                CTPageBlock.TextObject textObject = (CTPageBlock.TextObject) object;
                texts.add(textObject);
                List<Object> children = textObject.getChildren();
                TextCode code = (TextCode) children.get(children.size() - 1);
                // The last child of a text object is its TextCode, and its Y must lie inside the
                // object's own boundary height.
                assertTrue(code.getY() > 0 && code.getY() <= b[3]);
                if (textObject.getFont() == embedded) {
                    assertTrue(children.get(0) instanceof CTCGTransform);
                }
            } else if (object instanceof CTPageBlock.PathObject) {
                paths++;
                // Letters are stripped from the path data, leaving alternating x and y values
                // relative to the boundary. Even indices are checked against the width b[2] and
                // odd ones against the height b[3], each with 0.01 of slack for rounding.
                double[] data = numbers(((CTPageBlock.PathObject) object).getAbbreviatedData());
                for (int i = 0; i < data.length; i++) {
                    assertTrue(data[i] >= -0.01 && data[i] <= b[2 + i % 2] + 0.01, ((CTPageBlock.PathObject) object).getAbbreviatedData());
                }
            } else if (object instanceof CTPageBlock.ImageObject) {
                images++;
            }
        }
        assertFalse(texts.isEmpty());
        // the line, the red rectangle and the link border
        assertEquals(3, paths);
        // the image, the shading and the tiling pattern
        assertEquals(3, images);
        // Every MultiMedia entry in DocumentRes.xml, found as its first child, must name a file
        // that exists under that resource's BaseLoc.
        Res docRes = reader.readEntry(Res.class, reader.docBase + "DocumentRes.xml");
        for (Res.MultiMedias.MultiMedia media : ((Res.MultiMedias) docRes.getChildren().get(0)).getMultiMedia()) {
            assertNotNull(zip.getEntry(reader.docBase + docRes.getBaseLoc() + "/" + media.getMediaFile()));
        }

        // The URI link annotation of page 1 must become the page's first action, fired on CLICK.
        CTAction link = first.getActions().getAction().get(0);
        assertEquals("CLICK", link.getEvent());
        assertEquals(SamplePdf.LINK, link.getURI().getURI());

        CTOutlineElem chapter = reader.document.getOutlines().getOutlineElem().get(0);
        // Outline targets are checked by page ID, not by index. The top item points at page 1, and
        // the nested item under it points at page 2.
        assertEquals(pages.get(0).getID(), chapter.getActions().getAction().get(0).getGoto().getDest().getPageID());
        CTOutlineElem section = chapter.getOutlineElem().get(0);
        assertEquals(pages.get(1).getID(), section.getActions().getAction().get(0).getGoto().getDest().getPageID());
        zip.close();
    }

    @Test
    void turnedPageBecomesLandscape() throws Exception {
        OfdReader reader = new OfdReader();
        // A rotation of 90 is applied to page 1 only, so its physical box must come out wider than
        // it is tall.
        reader.openWithoutUnzip(convert(SamplePdf.write(new File(dir, "turned.pdf"), 90)));
        double[] box = numbers(page(reader, 0).getArea().getPhysicalBox());
        assertTrue(box[2] > box[3]);
    }

    @Test
    void pageWithoutTextConvertsAfterARenderInTheSameProcess() throws Exception {
        // A full page render with PageImageRenderer runs first, so any state it leaves in the
        // process is still there when the conversions below run.
        File sample = SamplePdf.write(new File(dir, "rendered.pdf"), 0);
        try (PDDocument doc = PDDocument.load(sample)) {
            new PageImageRenderer(doc).renderPage(0);
        }
        File pdf = new File(dir, "shapes.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.addRect(100, 100, 50, 50);
                cs.fill();
            }
            doc.save(pdf);
        }
        OfdReader reader = new OfdReader();
        reader.openWithoutUnzip(convert(pdf));
        List<Object> objects = page(reader, 0).getContent().getLayer().get(0).getChildren();
        // The shapes page holds nothing but one filled square, so exactly one PathObject may come
        // out of it.
        assertEquals(1, objects.size());
        assertTrue(objects.get(0) instanceof CTPageBlock.PathObject);

        // the engine used for painting above must not stop the next conversion from collecting
        assertEquals(SamplePdf.HELVETICA_TEXT + SamplePdf.DEJAVU_TEXT + SamplePdf.PAGE2_TEXT,
                ExtractTextTool.extractText(convert(sample)));
    }

    @Test
    void outlineWordWithASpaceGetsABoxOfItsOwn() throws Exception {
        // Made by Ghostscript: "CFF text" at (72, 720) in Times-Roman 24 pt, embedded as CFF
        File pdf = new File(dir, "cff.pdf");
        // The PDF is loaded from the test classpath, in the same package as this class, and copied
        // into the temp folder so that convert can write beside it.
        try (InputStream in = getClass().getResourceAsStream("cff.pdf")) {
            Files.copy(in, pdf.toPath());
        }
        OfdReader reader = new OfdReader();
        reader.openWithoutUnzip(convert(pdf));
        List<Object> objects = page(reader, 0).getContent().getLayer().get(0).getChildren();
        // Two objects are expected, one per word. Each word's outline becomes an ImageObject, and
        // the left edge of 25 or more and the height under 12 rule out a box stretched down to the
        // page origin.
        assertEquals(2, objects.size());
        for (Object object : objects) {
            // the space of "CFF " has no outline and must not pull the box to the page's origin
            double[] b = numbers(((CTPageBlock.ImageObject) object).getBoundary());
            assertTrue(b[0] >= 25 && b[3] < 12, ((CTPageBlock.ImageObject) object).getBoundary());
        }
    }

    /**
     * Checks that the comparator is reflexive on a, and that two distinct objects sharing a key
     * compare as zero.
     */
    private static <T> void assertSameKey(Comparator<? super T> comparator, T a, T b) {
        assertEquals(0, comparator.compare(a, a));
        assertEquals(0, comparator.compare(a, b));
    }

    @Test
    void comparatorsTellEqualKeysAsEqual() throws Exception {
        // The two glyphs differ in their first, second and fourth arguments but share the rest,
        // and byX must still treat the two words and the two glyphs as equal.
        PageContent.Word w1 = new PageContent.Word(), w2 = new PageContent.Word();
        w1.glyphs.add(new PageContent.Glyph("a", 97, 10, 20, 5, 5, 0));
        w2.glyphs.add(new PageContent.Glyph("b", 98, 10, 30, 5, 5, 0));
        assertSameKey(PageContent.Word.byX, w1, w2);
        assertSameKey(PageContent.Glyph.byX, w1.glyphs.get(0), w2.glyphs.get(0));
        assertSameKey(PageContent.LinkArea.byLevel, new PageContent.LinkArea(), new PageContent.LinkArea());
        assertSameKey(PageContent.byKey, new PageContent.ImageElement(), new PageContent.ImageElement());
        PageContent.TextLine l1 = new PageContent.TextLine(), l2 = new PageContent.TextLine();
        assertSameKey(PageContent.TextLine.byX, l1, l2);
        assertSameKey(PageContent.TextLine.byY, l1, l2);
        assertSameKey(PageContent.TextLine.byReadingOrder, l1, l2);
        // Once l2's y is raised to 5, byReadingOrder must put l1 first, and it must give the
        // opposite sign when the arguments are swapped.
        l2.y = 5;
        assertTrue(PageContent.TextLine.byReadingOrder.compare(l1, l2) < 0 && PageContent.TextLine.byReadingOrder.compare(l2, l1) > 0);
        // PageContent's byY comparator is private, so it is read by reflection. The two rectangles
        // share only y = 2, yet must compare as zero.
        Field byY = PageContent.class.getDeclaredField("byY");
        byY.setAccessible(true);
        assertSameKey((Comparator<Rectangle>) byY.get(null), new Rectangle(1, 2, 3, 4), new Rectangle(5, 2, 6, 7));
    }

    @Test
    void strokeInAPatternColourBecomesAnImage() throws Exception {
        File pdf = new File(dir, "stroke.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                // The stroke takes its colour from an axial shading pattern. Such a stroke cannot
                // stay a plain path, so the converter must produce a single ImageObject for it.
                cs.setStrokingColor(new PDColor(page.getResources().add(SamplePdf.axial()), new PDPattern(null)));
                cs.setLineWidth(10);
                cs.moveTo(100, 500);
                cs.lineTo(250, 500);
                cs.stroke();
            }
            doc.save(pdf);
        }
        OfdReader reader = new OfdReader();
        reader.openWithoutUnzip(convert(pdf));
        List<Object> objects = page(reader, 0).getContent().getLayer().get(0).getChildren();
        assertEquals(1, objects.size());
        double[] b = numbers(((CTPageBlock.ImageObject) objects.get(0)).getBoundary());
        // The boundary is checked against the stroked line's extent: its width must exceed 50 and
        // its height must lie between 3 and 4.
        assertTrue(b[2] > 50 && b[3] > 3 && b[3] < 4, ((CTPageBlock.ImageObject) objects.get(0)).getBoundary());
    }

    @Test
    void writeFailuresAreNotReportedAsSuccess() throws Exception {
        // Runs twice, first with the image staging folder blocked and then with the pages staging
        // folder blocked; a plain file placed where the folder belongs makes creating it fail.
        File pdf = SamplePdf.write(new File(dir, "sample.pdf"), 0);
        // a file stands where the staging folder of the images, then of the pages belongs
        for (String blocked : new String[] {"Doc_1/Res", "Doc_1/Pages"}) {
            try (PDDocument doc = PDDocument.load(pdf)) {
                OfdWriter writer = new OfdWriter();
                // Each case gets its own temp root, with '/' replaced to form one folder name, so
                // the blocking file of one case does not affect the other.
                writer.tempDir = new File(dir, blocked.replace('/', '_'));
                File file = new File(writer.tempDir, blocked);
                assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
                // Both pages are rendered into PageData before anything is drawn, so the failure
                // can only come from the writer.
                OfdRenderEngine engine = new OfdRenderEngine(doc, writer);
                PageContent.PageData first = new PageContent.PageData(), second = new PageContent.PageData();
                engine.renderOfdPage(0, first);
                engine.renderOfdPage(1, second);
                // page 1's image, or the annotation file its link opens, cannot be written
                IllegalStateException e = assertThrows(IllegalStateException.class, () -> writer.drawPage(first));
                assertTrue(e.getCause() instanceof IOException, e.toString());
                // Only when the pages folder is blocked does drawing page 2 succeed. The failure
                // then surfaces at save, which must throw an IOException and leave no output file
                // behind.
                if (blocked.endsWith("Pages")) {
                    writer.drawPage(second);
                    File ofd = new File(dir, "blocked.ofd");
                    assertThrows(IOException.class, () -> writer.save(ofd, null));
                    assertFalse(ofd.exists());
                }
            }
        }
    }
}
