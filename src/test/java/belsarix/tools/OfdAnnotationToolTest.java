/*
 * Tests OfdAnnotationTool.addCommentsFromJson, which reads a JSON array of comments and adds them
 * to an OFD file in place as page annotations. Each comment has a page index, type, color and
 * position text. Type 4 becomes a Watermark whose text object starts at the "x,y" before the first
 * space. Type 1 becomes a Path whose abbreviated data is the position text. Tests check annotation
 * content and fonts, fresh IDs against MaxUnitID, a failed call leaving the file unchanged, the
 * default box for a page without one, and repeated calls appending to the same page's annotation
 * file.
 */
package belsarix.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ofdspec.CTPageBlock;
import org.ofdspec.PageAnnot;
import org.ofdspec.Res;
import org.ofdspec.TextCode;

import belsarix.FileUtils2;

class OfdAnnotationToolTest {
    @TempDir
    File dir;

    /**
     * Reads the annotation file at loc and requires exactly one annotation in it.
     */
    static PageAnnot.Annot annot(File ofd, String loc) throws Exception {
        List<PageAnnot.Annot> annots = ToolFiles.<PageAnnot>read(ofd, loc).getAnnot();
        assertEquals(1, annots.size());
        return annots.get(0);
    }

    @Test
    void addCommentsFromJsonAddsAWatermarkAndAPathInPlace() throws Exception {
        File ofd = ToolFiles.converted(dir);
        // JSON uses single quotes. The watermark's position text "30.5,40 Hi there" gives the
        // point, then the text after the first space.
        OfdAnnotationTool.addCommentsFromJson(ofd, "[{'pageIndex':0,'type':4,'color':'#E34F51','fontSize':20,'positionText':'30.5,40 Hi there'},"
                + "{'pageIndex':1,'type':1,'color':'255 0 0','positionText':'M 0 0 L 10 10','scaleX':1,'scaleY':1}]");

        OfdReader reader = new OfdReader();
        reader.openWithoutUnzip(ofd);
        assertEquals("Annotations.xml", reader.document.getAnnotations());

        // In the converted file, page indexes 0 and 1 have their annotation files under Page_2 and
        // Page_18.
        PageAnnot.Annot mark = annot(ofd, "Doc_1/Pages/Page_2/Annotation.xml");
        assertEquals("Watermark", mark.getType());
        CTPageBlock.TextObject text = (CTPageBlock.TextObject) mark.getAppearance().getChildren().get(0);
        // The boundary starts at "30 40 ", so x 30.5 comes out as 30.
        assertTrue(text.getBoundary().startsWith("30 40 "), text.getBoundary());
        assertEquals("#E34F51", text.getFillColor().getValue());
        assertEquals("Hi there", ((TextCode) text.getChildren().get(0)).getValue());
        // The third public font is the one the watermark text refers to.
        Res.Fonts.Font font = WaterMarkToolTest.fonts(ofd, "Doc_1/PublicRes.xml").get(2);
        assertEquals(font.getID(), text.getFont());

        PageAnnot.Annot path = annot(ofd, "Doc_1/Pages/Page_18/Annotation.xml");
        assertEquals("Path", path.getType());
        CTPageBlock.PathObject line = (CTPageBlock.PathObject) path.getAppearance().getChildren().get(0);
        assertEquals("M 0 0 L 10 10", line.getAbbreviatedData());
        assertEquals("255 0 0", line.getStrokeColor().getValue());

        // New IDs are distinct, above the old MaxUnitID 20, and MaxUnitID covers them all.
        Set<Long> ids = new HashSet<>(List.of(mark.getID(), text.getID(), font.getID(), path.getID(), line.getID()));
        assertEquals(5, ids.size());
        assertTrue(Collections.min(ids) > 20);
        assertEquals((long) Collections.max(ids), reader.getMaxUnitId());
    }

    @Test
    void handMadeFileKeepsItsBytesOnABadPageIndexAndGetsTheA4BoxForAPageWithoutArea() throws Exception {
        File ofd = ToolFiles.handMade(dir, "");
        byte[] before = Files.readAllBytes(ofd.toPath());
        // The hand-made file has one page, so page index 1 throws, and the file's bytes must be
        // unchanged afterwards.
        assertThrows(IndexOutOfBoundsException.class,
                () -> OfdAnnotationTool.addCommentsFromJson(ofd, "[{'pageIndex':1,'type':1,'color':'0 0 0','positionText':'M 0 0'}]"));
        assertArrayEquals(before, Files.readAllBytes(ofd.toPath()));

        OfdAnnotationTool.addCommentsFromJson(ofd, "[{'pageIndex':0,'type':4,'color':'0 0 0','fontSize':10,'positionText':'1,2 X'}]");
        PageAnnot.Annot mark = annot(ofd, "Doc_0/Pages/Page_0/Annotation.xml");
        // A page without its own area gets the A4 box in millimetres.
        assertEquals("0 0 210 297", mark.getAppearance().getBoundary());
        CTPageBlock.TextObject text = (CTPageBlock.TextObject) mark.getAppearance().getChildren().get(0);
        // The watermark uses the first font in the hand-made file's PublicRes.xml.
        assertEquals(WaterMarkToolTest.fonts(ofd, "Doc_0/PublicRes.xml").get(0).getID(), text.getFont());
    }

    @Test
    void commentsOnOnePageAndTheAnnotationsItHadAreAllKept() throws Exception {
        File ofd = ToolFiles.converted(dir);
        // Two comments on page 0, then a second call with one more.
        OfdAnnotationTool.addCommentsFromJson(ofd, "[{'pageIndex':0,'type':4,'color':'0 0 0','fontSize':10,'positionText':'1,2 X'},"
                + "{'pageIndex':0,'type':1,'color':'0 0 0','positionText':'M 0 0','scaleX':1,'scaleY':2,'rotation':30}]");
        OfdAnnotationTool.addCommentsFromJson(ofd, "[{'pageIndex':0,'type':1,'color':'0 0 0','positionText':'M 1 1'}]");

        List<org.ofdspec.Annotations.Page> pages = ToolFiles.<org.ofdspec.Annotations>read(ofd, "Doc_1/Annotations.xml").getPage();
        // All three annotations share one page entry and file, in the order they were added.
        assertEquals(1, pages.size());
        List<PageAnnot.Annot> annots = ToolFiles.<PageAnnot>read(ofd, "Doc_1/" + pages.get(0).getFileLoc()).getAnnot();
        assertEquals(List.of("Watermark", "Path", "Path"), annots.stream().map(PageAnnot.Annot::getType).toList());
        // The page box starts at y 0, so scaling by 2 moves nothing.
        try (ZipFile zip = new ZipFile(ofd)) {
            String xml = new String(FileUtils2.readBytes(zip.getInputStream(zip.getEntry("Doc_1/" + pages.get(0).getFileLoc()))), "UTF-8");
            // The first Path's CTM carries scaleY 2 and zero translation.
            assertTrue(xml.contains("CTM=\"1.0 0.0 -0.0 2.0 0 0\""));
        }
    }
}
