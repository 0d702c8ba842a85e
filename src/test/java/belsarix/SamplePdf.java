/*
 * Writes one fixed two-page PDF with PDFBox, and the conversion and rendering tests check their
 * output against its public constants and drawn coordinates. The write method takes a rotation
 * that applies only to page 1. Package-private axial is also used alone by tests that need a
 * shading pattern. The private helpers build text runs, outline items, the tiling pattern and COS
 * number arrays.
 */
package belsarix;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPatternContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.function.PDFunctionType2;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

/**
 * Builds the PDFs the tests convert and render. Page 1 (A4) holds Helvetica text at (72, 750),
 * DejaVu Sans text at (72, 700), a stroked line, a red filled rectangle at (100, 100, 100, 50),
 * a green image at (300, 100), an axial shading pattern rectangle at (100, 300, 150, 60), a
 * blue tiling pattern rectangle at (350, 300, 100, 100) and a URI link; page 2 holds text. Two
 * bookmarks, the second nested under the first and pointing at page 2.
 */
public final class SamplePdf {
    /**
     * Extracted text is compared with these strings verbatim and, in page order, concatenated, so
     * changing one changes several expectations.
     */
    public static final String HELVETICA_TEXT = "Hello OFD";
    public static final String DEJAVU_TEXT = "DejaVu text";
    public static final String PAGE2_TEXT = "Second page";
    public static final String LINK = "https://example.com/ofd";
    /**
     * The font is read from this fixed system path, so write fails when the file is absent.
     */
    static final File DEJAVU = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    private SamplePdf() {
    }

    public static File write(File file, int rotation) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page1 = new PDPage(PDRectangle.A4);
            // Only page 1 takes the rotation; the tests pass 90 to get a landscape page.
            page1.setRotation(rotation);
            doc.addPage(page1);
            // PDType0Font.load embeds the TrueType data into the document, which is why the
            // converted package holds a font file for it.
            PDType0Font dejavu = PDType0Font.load(doc, DEJAVU);
            // A 40x30 image filled with green is drawn scaled to 80x60 at (300, 100), so it covers
            // x 300..380 and y 100..160; the render test samples (340, 130) inside it.
            BufferedImage green = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 40; x++) {
                for (int y = 0; y < 30; y++) {
                    green.setRGB(x, y, 0x00c000);
                }
            }
            try (PDPageContentStream cs = new PDPageContentStream(doc, page1)) {
                text(cs, PDType1Font.HELVETICA, HELVETICA_TEXT, 72, 750);
                text(cs, dejavu, DEJAVU_TEXT, 72, 700);
                cs.setStrokingColor(Color.BLACK);
                cs.setLineWidth(2);
                cs.moveTo(72, 650);
                cs.lineTo(300, 640);
                cs.stroke();
                cs.setNonStrokingColor(Color.RED);
                cs.addRect(100, 100, 100, 50);
                cs.fill();
                cs.drawImage(LosslessFactory.createFromImage(doc, green), 300, 100, 80, 60);
                // Adding the pattern to the page resources returns its name. PDPattern with no
                // underlying colour space makes the fill a coloured pattern rather than a plain
                // colour.
                cs.setNonStrokingColor(new PDColor(page1.getResources().add(axial()), new PDPattern(null)));
                cs.addRect(100, 300, 150, 60);
                cs.fill();
                cs.setNonStrokingColor(new PDColor(page1.getResources().add(tiling(doc)), new PDPattern(null)));
                cs.addRect(350, 300, 100, 100);
                cs.fill();
            }
            PDAnnotationLink link = new PDAnnotationLink();
            // The link rectangle spans x 72..152 and y 740..760, which covers the Helvetica line
            // set at baseline 750.
            link.setRectangle(new PDRectangle(72, 740, 80, 20));
            PDActionURI uri = new PDActionURI();
            uri.setURI(LINK);
            link.setAction(uri);
            page1.getAnnotations().add(link);

            PDPage page2 = new PDPage(PDRectangle.A4);
            doc.addPage(page2);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page2)) {
                text(cs, PDType1Font.HELVETICA, PAGE2_TEXT, 72, 750);
            }

            PDDocumentOutline outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);
            PDOutlineItem first = item("Chapter 1", page1);
            outline.addLast(first);
            // Adding the second item under the first makes it a nested child rather than a
            // sibling, and its destination is page 2.
            first.addLast(item("Section 2", page2));
            doc.save(file);
        }
        return file;
    }

    /**
     * Each call opens and closes its own text object, so the offset is absolute from the page
     * origin. The size is fixed at 24 points.
     */
    private static void text(PDPageContentStream cs, org.apache.pdfbox.pdmodel.font.PDFont font, String text,
                             float x, float y) throws IOException {
        cs.beginText();
        cs.setFont(font, 24);
        cs.newLineAtOffset(x, y);
        cs.showText(text);
        cs.endText();
    }

    private static PDOutlineItem item(String title, PDPage page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        PDPageFitDestination dest = new PDPageFitDestination();
        dest.setPage(page);
        item.setDestination(dest);
        return item;
    }

    /**
     * A type 2 function with exponent 1 blends linearly from (1, 1, 0) to (0, 0, 1) over the
     * domain 0..1, which gives yellow to blue. The axis runs from x 100 to x 250, matching the
     * width of the rectangle filled with it. The function and shading are assembled on raw COS
     * dictionaries.
     */
    static PDShadingPattern axial() {
        PDFunctionType2 function = new PDFunctionType2(new org.apache.pdfbox.cos.COSDictionary());
        function.getCOSObject().setInt(COSName.FUNCTION_TYPE, 2);
        function.getCOSObject().setItem(COSName.DOMAIN, floats(0, 1));
        function.getCOSObject().setItem(COSName.C0, floats(1, 1, 0));
        function.getCOSObject().setItem(COSName.C1, floats(0, 0, 1));
        function.getCOSObject().setInt(COSName.N, 1);
        PDShadingType2 shading = new PDShadingType2(new org.apache.pdfbox.cos.COSDictionary());
        shading.setShadingType(PDShading.SHADING_TYPE2);
        shading.setColorSpace(PDDeviceRGB.INSTANCE);
        shading.setCoords(floats(100, 0, 250, 0));
        shading.setFunction(function);
        PDShadingPattern pattern = new PDShadingPattern();
        pattern.setShading(shading);
        return pattern;
    }

    /**
     * Each 20x20 cell paints a 10x10 blue square at its corner and leaves the rest empty. The
     * cells repeat every 20 units from the page origin, so x 365 falls in the blue part of the
     * cell 360..380 and x 375 falls in its gap.
     */
    private static PDTilingPattern tiling(PDDocument doc) throws IOException {
        PDTilingPattern pattern = new PDTilingPattern();
        pattern.setBBox(new PDRectangle(0, 0, 20, 20));
        pattern.setXStep(20);
        pattern.setYStep(20);
        pattern.setPaintType(PDTilingPattern.PAINT_COLORED);
        pattern.setTilingType(1);
        pattern.setResources(new PDResources());
        try (PDPatternContentStream cs = new PDPatternContentStream(pattern)) {
            cs.setNonStrokingColor(Color.BLUE);
            cs.addRect(0, 0, 10, 10);
            cs.fill();
        }
        return pattern;
    }

    /**
     * Wraps each value as a COSFloat, in order, for the Domain, C0, C1 and Coords entries.
     */
    private static COSArray floats(float... values) {
        COSArray array = new COSArray();
        for (float v : values) {
            array.add(new COSFloat(v));
        }
        return array;
    }
}
