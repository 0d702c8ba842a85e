/*
 * Tests the three OFD merge tools by converting PDFs to OFD packages with PdfToOfd, merging them,
 * and reading the merged zip entries back. A @BeforeAll step builds three shared inputs: a, b, and
 * s, where s is b plus a signature set whose paths start at the package root. MergeOfdTool tests
 * check that appended pages and resources get fresh IDs above the first input's, and that every
 * font and image reference still resolves. MergeOfdTool2 and MergeOfdTool3 tests check that each
 * input keeps its own Doc_N folder and that signature paths are rebased into it. Private members
 * are reached by reflection through call and set.
 */
package belsarix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ofdspec.CTPageBlock;
import org.ofdspec.OFD;
import org.ofdspec.Pages;
import org.ofdspec.Signature;
import org.ofdspec.Signatures;

import belsarix.PdfToOfd;
import belsarix.SamplePdf;

class MergeOfdToolTest {
    @TempDir
    static File dir;
    // a: SamplePdf; b: one page, Helvetica then embedded DejaVu text and an image; s: b signed
    static File a, b, s;

    @BeforeAll
    static void inputs() throws Exception {
        // The ofd helper names the converted package by appending .ofd to the PDF path.
        a = ofd(SamplePdf.write(new File(dir, "a.pdf"), 0));
        File pdf = new File(dir, "b.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            // One text line mixes a standard Type1 font with a Type0 font loaded from a TrueType
            // file, then adds an 8 by 6 image, so the page has a font without a font file, a font
            // with one, and one image.
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 20);
                cs.newLineAtOffset(50, 700);
                cs.showText("Late");
                // Needs this font file at this path on the machine that runs the tests.
                cs.setFont(PDType0Font.load(doc, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")), 20);
                cs.showText("Zwei");
                cs.endText();
                cs.drawImage(LosslessFactory.createFromImage(doc, new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB)), 50, 50);
            }
            doc.save(pdf);
        }
        b = ofd(pdf);
        // 按标准从包根写出的签名位置
        String ns = " xmlns:ofd=\"http://www.ofdspec.org/2016\"", sign = "/Doc_1/Signs/Sign_0/";
        // Maps entry names to the texts to write. Signature files go in first, so putIfAbsent
        // below copies b's entries only where the name is not taken.
        Map<String, String> add = new HashMap<>();
        add.put("Doc_1/Signatures.xml", "<ofd:Signatures" + ns + "><ofd:Signature ID=\"1\" BaseLoc=\"" + sign + "Signature.xml\"/></ofd:Signatures>");
        // The Reference, Seal and SignedValue locations all start with a slash, so the rebasing
        // tests can check that each is moved into the new folder.
        add.put("Doc_1/Signs/Sign_0/Signature.xml", "<ofd:Signature" + ns + "><ofd:SignedInfo><ofd:Provider ProviderName=\"t\"/>"
                + "<ofd:References><ofd:Reference FileRef=\"/Doc_1/Document.xml\"><ofd:CheckValue>x</ofd:CheckValue></ofd:Reference></ofd:References>"
                + "<ofd:Seal><ofd:BaseLoc>" + sign + "Seal.esl</ofd:BaseLoc></ofd:Seal></ofd:SignedInfo>"
                + "<ofd:SignedValue>" + sign + "SignedValue.dat</ofd:SignedValue></ofd:Signature>");
        // Real entries for the seal and signed value, so existence checks after rebasing have
        // something to find.
        add.put("Doc_1/Signs/Sign_0/Seal.esl", "seal");
        add.put("Doc_1/Signs/Sign_0/SignedValue.dat", "value");
        s = new File(dir, "s.ofd");
        try (ZipFile in = new ZipFile(b); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(s))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                String text = new String(in.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                // Only OFD.xml contains the DocRoot closing tag, so only its DocBody gains a
                // Signatures element, with a root-relative path without a leading slash.
                add.putIfAbsent(e.getName(), text.replace("</ofd:DocRoot>", "</ofd:DocRoot><ofd:Signatures>Doc_1/Signatures.xml</ofd:Signatures>"));
            }
            // HashMap order decides the entry order in the zip; readers look entries up by name,
            // so the order does not matter.
            for (Map.Entry<String, String> e : add.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static File ofd(File pdf) throws Exception {
        // PdfToOfd.main writes its output next to the input, which is why the path is rebuilt from
        // the PDF path.
        PdfToOfd.main(new String[] {pdf.getPath()});
        return new File(pdf.getPath() + ".ofd");
    }

    /**
     * Matches by name only, taking the first declared method with that name on the exact class, so
     * overloads or inherited methods are not told apart. It throws NoSuchMethodException when
     * nothing matches.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Overwrites a private field so a test can set up internal state, such as the next ID or the
     * resource maps.
     */
    static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static String entry(ZipFile zip, String name) throws Exception {
        // Asserting first makes a missing entry fail with its name instead of a
        // NullPointerException.
        assertNotNull(zip.getEntry(name), name);
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Collects group 1 of every match, in order and with duplicates, as Long. For example, the
     * pattern for ID on '<a ID="3"/><b ID="7"/>' gives [3, 7]. The leading space in the ID pattern
     * keeps ResourceID and PageID out.
     */
    static List<Long> numbers(String regex, String xml) {
        List<Long> list = new java.util.ArrayList<>();
        for (Matcher m = Pattern.compile(regex).matcher(xml); m.find(); ) {
            list.add(Long.valueOf(m.group(1)));
        }
        return list;
    }

    // The entry names under the input's Doc_1/ folder, as found under folder in the merged package.
    static void assertOwnFiles(File input, ZipFile merged, String folder) throws Exception {
        // Inputs always hold their document in Doc_1/, whose six characters substring(6) strips.
        // The folder argument ends with a slash, so Doc_1/ does not also collect Doc_10/ to
        // Doc_19/. Set equality requires exactly the same names, none missing and none extra.
        Set<String> expected = new TreeSet<>(), actual = new TreeSet<>();
        try (ZipFile in = new ZipFile(input)) {
            in.stream().filter(e -> e.getName().startsWith("Doc_1/")).forEach(e -> expected.add(e.getName().substring(6)));
        }
        merged.stream().filter(e -> e.getName().startsWith(folder)).forEach(e -> actual.add(e.getName().substring(folder.length())));
        assertEquals(expected, actual, folder);
    }

    @Test
    void mergeOfdToolAppendsPagesWithRenumberedResources() throws Exception {
        File out = new File(dir, "new.ofd");
        // mergeFiles is private, so it is invoked reflectively, with a first, then b.
        call(new MergeOfdTool(), "mergeFiles", Arrays.asList(a, b), out);

        // Extracted text of the merge must be a's text followed by b's, so page order follows
        // input order.
        assertEquals(ExtractTextTool.extractText(a) + ExtractTextTool.extractText(b), ExtractTextTool.extractText(out));
        OfdReader first = new OfdReader();
        first.openWithoutUnzip(a);
        // Every ID b brings into the merge must be above the largest ID a already had.
        long firstMax = first.getMaxUnitId();
        OfdReader reader = new OfdReader();
        reader.openWithoutUnzip(out);
        List<Pages.Page> pages = reader.document.getPages().getPage();
        // b has one page, so pages.get(2) is the page appended from b.
        assertEquals(3, pages.size());
        try (ZipFile zip = new ZipFile(out)) {
            String content = entry(zip, "Doc_1/" + pages.get(2).getBaseLoc());
            String pub = entry(zip, "Doc_1/PublicRes.xml"), media = entry(zip, "Doc_1/DocumentRes.xml");
            // Every ID inside the appended page's content, plus the page's own ID, must be
            // distinct and above firstMax.
            List<Long> ids = numbers(" ID=\"(\\d+)\"", content);
            ids.add(pages.get(2).getID());
            assertEquals(ids.size(), new TreeSet<>(ids).size());
            ids.forEach(id -> assertTrue(id > firstMax, "ID " + id));
            // Scans every XML entry for the largest ID, so MaxUnitID must equal it exactly, not
            // just bound it.
            long max = 0;
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.getName().endsWith(".xml")) {
                    for (long id : numbers(" ID=\"(\\d+)\"", entry(zip, e.getName()))) {
                        max = Math.max(max, id);
                    }
                }
            }
            assertEquals(max, reader.document.getCommonData().getMaxUnitID());
            // 字体（嵌入的连同字体文件）与图像以新标识复制，引用随之改变
            List<Long> fonts = numbers("Font=\"(\\d+)\"", content);
            // Two Font references are expected, in content order: the Helvetica text first, then
            // the embedded font.
            assertEquals(2, fonts.size());
            assertTrue(pub.contains("<ofd:Font ID=\"" + fonts.get(0) + "\" FontName=\"Helvetica\"") && fonts.get(0) > firstMax, pub);
            // An embedded font's declaration carries a FontFile child; group 1 is its file name,
            // looked up under Doc_1/Res/.
            Matcher font = Pattern.compile("<ofd:Font ID=\"" + fonts.get(1) + "\"[^>]*><ofd:FontFile>([^<]+)").matcher(pub);
            assertTrue(font.find() && fonts.get(1) > firstMax, pub);
            entry(zip, "Doc_1/Res/" + font.group(1));
            List<Long> images = numbers("ResourceID=\"(\\d+)\"", content);
            assertEquals(1, images.size());
            // The image is declared as MultiMedia in DocumentRes.xml, and its MediaFile must exist
            // under Res/.
            Matcher image = Pattern.compile("<ofd:MultiMedia ID=\"" + images.get(0) + "\"[^>]*><ofd:MediaFile>([^<]+)").matcher(media);
            assertTrue(image.find() && images.get(0) > firstMax, media);
            entry(zip, "Doc_1/Res/" + image.group(1));
        }
    }

    // Copies src with each regex/replacement pair applied to the entry names and XML texts.
    static File rewrite(File src, String name, String... pairs) throws Exception {
        // Each regex and replacement pair is applied in turn to the result of the earlier pairs,
        // so pairs must come in twos. For example, "Doc_1","Doc_0" renames Doc_1/Document.xml to
        // Doc_0/Document.xml and rewrites Doc_1 paths inside XML texts.
        File out = new File(dir, name);
        try (ZipFile in = new ZipFile(src); ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                // ISO-8859-1 maps each byte to one char and back, so binary entries such as images
                // and fonts are copied byte for byte.
                String n = e.getName(), text = new String(in.getInputStream(e).readAllBytes(), StandardCharsets.ISO_8859_1);
                for (int i = 0; i < pairs.length; i += 2) {
                    n = n.replaceAll(pairs[i], pairs[i + 1]);
                    // Text is rewritten only when the entry's name, after this pair, ends with
                    // .xml.
                    text = n.endsWith(".xml") ? text.replaceAll(pairs[i], pairs[i + 1]) : text;
                }
                z.putNextEntry(new ZipEntry(n));
                z.write(text.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return out;
    }

    static void assertSignaturesFound(ZipFile zip) throws Exception {
        // Each DocBody's Signatures location, when present, is looked up exactly as written, so it
        // must name an existing entry relative to the root, without a leading slash.
        OFD ofd = OfdReader.parseXml(zip.getInputStream(zip.getEntry("OFD.xml")));
        for (OFD.DocBody body : ofd.getDocBody()) {
            assertTrue(body.getSignatures() == null || zip.getEntry(body.getSignatures()) != null, body.getSignatures());
        }
    }

    @Test
    void mergeOfdToolKeepsAnnotationsTagsLayersAndResourcesOfEveryInput() throws Exception {
        // 主文档：资源文件另有其名，文档资源库先有字体、另设 BaseLoc，带链接注释与自定义标签
        File m = rewrite(a, "m.ofd", "BaseLoc=\"Res\"( xmlns:ofd=\"[^\"]+\"><ofd:)MultiMedias>", "BaseLoc=\"Pics\"$1Fonts/><ofd:MultiMedias>",
                "Res/(\\d+\\.png)", "Pics/$1", "(Public|Document)Res\\.xml", "Res_$1.xml");
        // writeMeta returns null on success. m's tag is <main/>, which the merged package must
        // keep as its metadata.
        assertNull(MetaTool.writeMeta(m, "<main/>"));
        // 第二个：Doc_0，文档资源库先有字体，每个文字对象一个图层，带文字水印注释与自定义标签
        File x = rewrite(b, "x.ofd", "Doc_1", "Doc_0", "<ofd:MultiMedias>", "<ofd:Fonts/><ofd:MultiMedias>", "<ofd:TextObject", "</ofd:Layer><ofd:Layer><ofd:TextObject");
        // Gives x one watermark annotation on its only page.
        OfdAnnotationTool.addCommentsFromJson(x, "[{'pageIndex':0,'type':4,'color':'0 0 0','fontSize':10,'positionText':'1,2 X'}]");
        assertNull(MetaTool.writeMeta(x, "<second/>"));
        // 第三个：只有图像，公共资源库为空
        File pdf = new File(dir, "i.pdf");
        // The third input has an image and no text, so it adds nothing to the expected text built
        // from m and x.
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawImage(LosslessFactory.createFromImage(doc, new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)), 9, 9);
            }
            doc.save(pdf);
        }
        File out = new File(dir, "all.ofd");
        String text = ExtractTextTool.extractText(m) + ExtractTextTool.extractText(x);
        call(new MergeOfdTool(), "mergeFiles", Arrays.asList(m, x, ofd(pdf)), out);

        assertEquals(text, ExtractTextTool.extractText(out));
        // The merged package's metadata is the first input's.
        assertEquals("<main/>", MetaTool.readMeta(out));
        try (ZipFile zip = new ZipFile(out)) {
            // The merged document keeps the first input's renamed resource files, so all fonts and
            // media of the later inputs must be declared in them.
            String all = "", pub = entry(zip, "Doc_1/Res_Public.xml"), media = entry(zip, "Doc_1/Res_Document.xml");
            for (ZipEntry e : Collections.list(zip.entries())) {
                // Concatenating every XML text lets the check below prove that IDs are unique
                // across the whole package.
                all += e.getName().endsWith(".xml") ? entry(zip, e.getName()) : "";
            }
            List<Long> ids = numbers(" ID=\"(\\d+)\"", all);
            assertEquals(ids.size(), new TreeSet<>(ids).size(), all);
            for (long font : numbers("Font=\"(\\d+)\"", all)) {
                // A font without a file closes with />, leaving group 2 null. A font with a file
                // must have that file under Doc_1/Res/.
                Matcher f = Pattern.compile("<ofd:Font ID=\"" + font + "\"[^>]*(/>|><ofd:FontFile>([^<]+))").matcher(pub);
                assertTrue(f.find(), font + " " + pub);
                assertTrue(f.group(2) == null || zip.getEntry("Doc_1/Res/" + f.group(2)) != null, f.group(2));
            }
            List<Long> images = numbers("ResourceID=\"(\\d+)\"", all);
            // Five image references in all must each resolve to a MultiMedia in Res_Document.xml
            // whose file sits under the first input's Pics folder.
            assertEquals(5, images.size());
            for (long image : images) {
                Matcher i = Pattern.compile("<ofd:MultiMedia ID=\"" + image + "\"[^>]*><ofd:MediaFile>([^<]+)").matcher(media);
                assertTrue(i.find(), image + " " + media);
                entry(zip, "Doc_1/Pics/" + i.group(1));
            }
            // Annotated pages from both annotated inputs end up in one Annotations.xml.
            List<Long> annotated = numbers("PageID=\"(\\d+)\"", entry(zip, "Doc_1/Annotations.xml"));
            assertEquals(2, annotated.size());
            // Both inputs' custom tags are kept, in input order; the second tag file holds x's
            // <second/>.
            List<String> tags = Pattern.compile("<ofd:FileLoc>([^<]+)").matcher(entry(zip, "Doc_1/CustomTags.xml")).results().map(r -> r.group(1)).toList();
            assertEquals(2, tags.size());
            assertEquals("<second/>", entry(zip, "Doc_1/" + tags.get(1)));
        }
    }

    @Test
    void mergeOfdToolDeclaresTheResourcesOfInputsWithoutResourceFiles() throws Exception {
        // A hand-made package with the PublicRes element removed from its Document.xml, so it
        // declares no public resource file.
        File out = new File(dir, "h.ofd"), bare = rewrite(ToolFiles.handMade(dir, ""), "bare.ofd", "<ofd:PublicRes>PublicRes.xml</ofd:PublicRes>", "");
        // bare comes first, so its Doc_0 folder is the one read back. Even so, the merged document
        // must declare both resource files, for b's fonts and image.
        call(new MergeOfdTool(), "mergeFiles", Arrays.asList(bare, b, bare), out);
        org.ofdspec.Document doc = ToolFiles.read(out, "Doc_0/Document.xml");
        assertEquals(List.of("PublicRes.xml"), doc.getCommonData().getPublicRes());
        assertEquals(List.of("DocumentRes.xml"), doc.getCommonData().getDocumentRes());
        // One page from each of the three inputs.
        assertEquals(3, doc.getPages().getPage().size());
    }

    @Test
    void remapIdsRenumbersNestedObjectsAndFollowsMappedResources() throws Exception {
        MergeOfdTool tool = new MergeOfdTool();
        set(tool, "maxId", 100L);
        set(tool, "fontIdMap", Map.of(5L, 50L));
        set(tool, "mediaIdMap", Map.of(7L, 70L));
        CTPageBlock.PageBlock block = new CTPageBlock.PageBlock();
        CTPageBlock.TextObject mapped = new CTPageBlock.TextObject(), unmapped = new CTPageBlock.TextObject();
        mapped.setFont(5);
        unmapped.setFont(9);
        CTPageBlock.ImageObject image = new CTPageBlock.ImageObject();
        image.setResourceID(7);
        CTPageBlock.PathObject path = new CTPageBlock.PathObject();
        block.getChildren().addAll(Arrays.asList(mapped, unmapped, image, path));

        // IDs are given depth first, the block before its children in list order, so 101 to 105
        // follow. Font 9 has no mapping and stays 9. The path object gets an ID but has no
        // resource to map.
        call(tool, "remapIds", block);

        assertEquals(Arrays.asList(101L, 102L, 103L, 104L, 105L),
                Arrays.asList(block.getID(), mapped.getID(), unmapped.getID(), image.getID(), path.getID()));
        assertEquals(Arrays.asList(50L, 9L, 70L), Arrays.asList(mapped.getFont(), unmapped.getFont(), image.getResourceID()));
    }

    @Test
    void mergeOfdTool2GivesEachInputItsOwnDocFolderOnce() throws Exception {
        File out = new File(dir, "2.ofd");
        // Inputs a, b and s must land in Doc_1 to Doc_3 in input order, each copied once.
        call(new MergeOfdTool2(), "mergeAll", Arrays.asList(a, b, s), out);

        String ta = ExtractTextTool.extractText(a), tb = ExtractTextTool.extractText(b);
        // s carries b's pages, so b's text appears twice.
        assertEquals(ta + tb + tb, ExtractTextTool.extractText(out));
        try (ZipFile zip = new ZipFile(out)) {
            OFD ofd = OfdReader.parseXml(zip.getInputStream(zip.getEntry("OFD.xml")));
            assertEquals(3, ofd.getDocBody().size());
            File[] inputs = {a, b, s};
            for (int i = 0; i < 3; i++) {
                assertEquals("Doc_" + (i + 1) + "/Document.xml", ofd.getDocBody().get(i).getDocRoot());
                assertOwnFiles(inputs[i], zip, "Doc_" + (i + 1) + "/");
            }
            // Only the signed input gets a Signatures location, rebased into its new Doc_3 folder.
            assertNull(ofd.getDocBody().get(1).getSignatures());
            assertEquals("Doc_3/Signatures.xml", ofd.getDocBody().get(2).getSignatures());
        }
    }

    @Test
    void mergeOfdTool2And3NumberEveryDocumentOfEveryInputPastNine() throws Exception {
        File three = new File(dir, "three.ofd"), eleven = new File(dir, "eleven.ofd"), out = new File(dir, "23.ofd");
        // three holds 3 documents.
        call(new MergeOfdTool2(), "mergeAll", Arrays.asList(a, b, s), three);
        // s2 moves Signatures.xml into Signs/, renaming the entry and its reference in OFD.xml,
        // and drops the Seal element, so a second signature layout is merged.
        File s2 = rewrite(s, "s2.ofd", "Doc_1/Signatures", "Doc_1/Signs/Signatures", "<ofd:Seal>.*</ofd:Seal>", "");
        // eleven holds 3 + 3 + 4 + 1 = 11 documents, so merging it twice with a crosses Doc_9.
        call(new MergeOfdTool2(), "mergeAll", Arrays.asList(three, three, b, b, b, b, s2), eleven);
        // 11 + 1 + 11 = 23 documents, and nested merges must flatten to one Doc folder per
        // original document.
        call(new MergeOfdTool2(), "mergeAll", Arrays.asList(eleven, a, eleven), out);

        // The expected source of each output folder, in order: the eleven documents, then a, then
        // the eleven again.
        List<File> docs = List.of(a, b, s, a, b, s, b, b, b, b, s2), inputs = new java.util.ArrayList<>(docs);
        inputs.add(a);
        inputs.addAll(docs);
        try (ZipFile zip = new ZipFile(out)) {
            OFD ofd = OfdReader.parseXml(zip.getInputStream(zip.getEntry("OFD.xml")));
            assertEquals(23, ofd.getDocBody().size());
            for (int i = 0; i < 23; i++) {
                assertEquals("Doc_" + (i + 1) + "/Document.xml", ofd.getDocBody().get(i).getDocRoot());
                assertOwnFiles(inputs.get(i), zip, "Doc_" + (i + 1) + "/");
            }
            assertSignaturesFound(zip);
        }
        // MergeOfdTool3 numbers folders from Doc_0, so Doc_0 is a, index 11 in inputs, and Doc_1
        // to Doc_11 follow at 12 to 22. It overwrites the same out file.
        new MergeOfdTool3().mergeOfdFiles(Arrays.asList(a, eleven), out);
        try (ZipFile zip = new ZipFile(out)) {
            for (int i = 0; i < 12; i++) {
                assertOwnFiles(inputs.get(i + 11), zip, "Doc_" + i + "/");
            }
            assertSignaturesFound(zip);
        }
    }

    @Test
    void mergeOfdTool3RebasesSignatureLocationsIntoTheNewFolder() throws Exception {
        File out = new File(dir, "3.ofd");
        new MergeOfdTool3().mergeOfdFiles(Arrays.asList(s, a), out);

        // s holds b's pages, so its text comes first, then a's.
        assertEquals(ExtractTextTool.extractText(b) + ExtractTextTool.extractText(a), ExtractTextTool.extractText(out));
        try (ZipFile zip = new ZipFile(out)) {
            OFD ofd = OfdReader.parseXml(zip.getInputStream(zip.getEntry("OFD.xml")));
            assertEquals(2, ofd.getDocBody().size());
            assertEquals("Doc_0/Document.xml", ofd.getDocBody().get(0).getDocRoot());
            // Input one's Doc_1 becomes Doc_0; its Signatures location loses the leading slash and
            // moves into the new folder.
            assertEquals("Doc_0/Signatures.xml", ofd.getDocBody().get(0).getSignatures());
            assertEquals("Doc_1/Document.xml", ofd.getDocBody().get(1).getDocRoot());
            assertNull(ofd.getDocBody().get(1).getSignatures());
            assertOwnFiles(s, zip, "Doc_0/");
            assertOwnFiles(a, zip, "Doc_1/");

            Signatures signatures = OfdReader.parseXml(zip.getInputStream(zip.getEntry("Doc_0/Signatures.xml")));
            String loc = signatures.getSignature().get(0).getBaseLoc();
            assertEquals("Doc_0/Signs/Sign_0/Signature.xml", loc);
            Signature signature = OfdReader.parseXml(zip.getInputStream(zip.getEntry(loc)));
            Signature.SignedInfo info = signature.getSignedInfo();
            // Locations inside Signature.xml are rebased too: the FileRef, the Seal BaseLoc and
            // the SignedValue.
            assertEquals("Doc_0/Document.xml", info.getReferences().getReference().get(0).getFileRef());
            assertEquals("Doc_0/Signs/Sign_0/Seal.esl", info.getSeal().getBaseLoc());
            assertEquals("Doc_0/Signs/Sign_0/SignedValue.dat", signature.getSignedValue());
            for (String name : Arrays.asList(info.getSeal().getBaseLoc(), signature.getSignedValue())) {
                assertNotNull(zip.getEntry(name), name);
            }
        }
    }

    @Test
    void rebaseLocationMovesOnlyLocationsInsideTheSourceFolder() throws Exception {
        // docCounter 3 makes Doc_3 the target folder.
        MergeOfdTool3 tool = new MergeOfdTool3();
        set(tool, "docCounter", 3L);
        // A location inside Doc_1, with or without a leading slash, moves to Doc_3 and loses the
        // slash. A root location outside it, such as /OFD.xml, only loses the slash. A relative
        // path not starting with Doc_1 is returned as given.
        assertEquals("Doc_3/Signs/Sign_0/Seal.esl", call(tool, "rebaseLocation", "Doc_1/Signs/Sign_0/Seal.esl", "Doc_1"));
        assertEquals("Doc_3/Document.xml", call(tool, "rebaseLocation", "/Doc_1/Document.xml", "Doc_1"));
        assertEquals("OFD.xml", call(tool, "rebaseLocation", "/OFD.xml", "Doc_1"));
        assertEquals("Sign_0/Seal.esl", call(tool, "rebaseLocation", "Sign_0/Seal.esl", "Doc_1"));
    }
}
