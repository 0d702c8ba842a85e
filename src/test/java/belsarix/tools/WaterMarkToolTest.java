/*
 * Tests WaterMarkTool's private addWatermark by calling it through reflection on OFD files built
 * by ToolFiles. The tests then read the written XML entries back out of the archive. The watermark
 * helper checks that a page holds one Watermark annotation spanning the page box, with its text
 * object centred, in the given font and in grey. It also collects the new IDs, so each test can
 * check that they are distinct, lie above the old MaxUnitID and raise it.
 */
package belsarix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ofdspec.Annotations;
import org.ofdspec.CTPageBlock;
import org.ofdspec.Document;
import org.ofdspec.PageAnnot;
import org.ofdspec.Res;
import org.ofdspec.TextCode;

class WaterMarkToolTest {
    @TempDir
    File dir;

    /**
     * The method is private, so it is looked up by its exact parameter types and made accessible.
     * Font "Serif" and colour "128 128 128" are fixed. The result is always out.ofd in the input's
     * folder.
     */
    static File addWatermark(File in, String text, int size) throws Exception {
        Method m = WaterMarkTool.class.getDeclaredMethod("addWatermark", File.class, String.class, String.class, Integer.class, String.class, File.class);
        m.setAccessible(true);
        File out = new File(in.getParentFile(), "out.ofd");
        m.invoke(new WaterMarkTool(), in, text, "Serif", size, "128 128 128", out);
        return out;
    }

    /** The text of the page's one Watermark annotation, on the w x h page box and centred in it; adds the new IDs to ids. */
    static CTPageBlock.TextObject watermark(File out, String loc, int w, int h, long fontId, Set<Long> ids) throws Exception {
        // Reading the entry fails with a NullPointerException if the annotation file is missing,
        // since read returns null then.
        List<PageAnnot.Annot> annots = ToolFiles.<PageAnnot>read(out, loc).getAnnot();
        assertEquals(1, annots.size());
        assertEquals("Watermark", annots.get(0).getType());
        assertEquals("0 0 " + w + " " + h, annots.get(0).getAppearance().getBoundary());
        CTPageBlock.TextObject text = (CTPageBlock.TextObject) annots.get(0).getAppearance().getChildren().get(0);
        String[] box = text.getBoundary().split(" ");
        // Integer centring. For a width of 209 and a text width of 49, x must be (209 - 49) / 2 =
        // 80. The boundary values must be written as whole numbers, or parseInt throws.
        assertEquals((w - Integer.parseInt(box[2])) / 2, Integer.parseInt(box[0]));
        assertEquals((h - Integer.parseInt(box[3])) / 2, Integer.parseInt(box[1]));
        assertEquals(fontId, text.getFont());
        assertEquals("128 128 128", text.getFillColor().getValue());
        // Both IDs go into the caller's set, so a repeated ID shrinks its final size.
        ids.add(annots.get(0).getID());
        ids.add(text.getID());
        return text;
    }

    static List<Res.Fonts.Font> fonts(File ofd, String loc) throws Exception {
        // Assumes the Fonts element is the first child of the resource file.
        return ((Res.Fonts) ToolFiles.<Res>read(ofd, loc).getChildren().get(0)).getFont();
    }

    @Test
    void addWatermarkPutsOneCentredWatermarkOnEveryPage() throws Exception {
        File out = addWatermark(ToolFiles.converted(dir), "水印AB", 30);

        Document doc = ToolFiles.read(out, "Doc_1/Document.xml");
        // The document must now point to an annotation list.
        assertEquals("Annotations.xml", doc.getAnnotations());
        // Helvetica and DejaVuSans from the PDF, then the watermark's font once.
        List<Res.Fonts.Font> fonts = fonts(out, "Doc_1/PublicRes.xml");
        assertEquals(3, fonts.size());
        Res.Fonts.Font font = fonts.get(2);
        assertEquals("Serif", font.getFontName());
        // The set starts with the new font's ID, so it ends with one ID for the font plus two for
        // each page.
        Set<Long> ids = new HashSet<>(List.of(font.getID()));
        List<Annotations.Page> pages = ToolFiles.<Annotations>read(out, "Doc_1/Annotations.xml").getPage();
        assertEquals(2, pages.size());
        for (Annotations.Page page : pages) {
            assertEquals("Pages/Page_" + page.getPageID() + "/Annotation.xml", page.getFileLoc());
            // 209 x 296 is the page box expected for the converted sample.
            CTPageBlock.TextObject text = watermark(out, "Doc_1/" + page.getFileLoc(), 209, 296, font.getID(), ids);
            // The size of 30 is given in points and is expected in millimetres: 30 x 0.352778 =
            // 10.58334.
            assertEquals(30 * 0.352778, text.getSize(), 1e-5);
            TextCode code = (TextCode) text.getChildren().get(0);
            assertEquals("水印AB", code.getValue());
            // Four characters give three DeltaX gaps, one between each neighbouring pair.
            assertEquals(3, code.getDeltaX().split(" ").length);
        }
        // Above the old MaxUnitID 20, which is raised to the last.
        assertEquals(5, ids.size());
        assertTrue(Collections.min(ids) > 20);
        assertEquals((long) Collections.max(ids), doc.getCommonData().getMaxUnitID());
    }

    @Test
    void secondWatermarkKeepsTheFirstAndEachDeltaXIsThePreviousCharactersWidth() throws Exception {
        // Watermarks the result a second time with the same text and size.
        File out = addWatermark(addWatermark(ToolFiles.converted(dir), "iWW", 30), "iWW", 30);

        List<Annotations.Page> pages = ToolFiles.<Annotations>read(out, "Doc_1/Annotations.xml").getPage();
        assertEquals(2, pages.size());
        for (Annotations.Page page : pages) {
            List<PageAnnot.Annot> annots = ToolFiles.<PageAnnot>read(out, "Doc_1/" + page.getFileLoc()).getAnnot();
            assertEquals(2, annots.size());
            // The second annotation is taken to be the one just added, after the first one that
            // was kept.
            CTPageBlock.TextObject text = (CTPageBlock.TextObject) annots.get(1).getAppearance().getChildren().get(0);
            String[] deltaX = ((TextCode) text.getChildren().get(0)).getDeltaX().split(" ");
            // In "iWW" the first gap must follow the narrow 'i' and the second the wide 'W'. So
            // deltaX[0] < deltaX[1] only when each gap uses the width of the character before it.
            assertTrue(Float.parseFloat(deltaX[0]) < Float.parseFloat(deltaX[1]), String.join(" ", deltaX));
        }
    }

    @Test
    void pageWithoutAreaIsCentredInTheDocumentBoxAndOneCharacterHasNoDeltaX() throws Exception {
        // The hand-made page has no Area, so the 100 x 50 PhysicalBox of the document is the box
        // the watermark must span.
        File out = addWatermark(ToolFiles.handMade(dir, ""), "W", 12);

        CTPageBlock.TextObject text = watermark(out, "Doc_0/Pages/Page_0/Annotation.xml", 100, 50,
                fonts(out, "Doc_0/PublicRes.xml").get(0).getID(), new HashSet<>());
        // A single character has no gap, so DeltaX is left out.
        assertNull(((TextCode) text.getChildren().get(0)).getDeltaX());
        // Three new IDs (font, annotation, text) raise MaxUnitID from 10 to 13.
        assertEquals(13, ToolFiles.<Document>read(out, "Doc_0/Document.xml").getCommonData().getMaxUnitID());
    }
}
