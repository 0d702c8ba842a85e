/*
 * Tests MetaTool, which stores an XML fragment as a document's custom tag file inside an OFD
 * package (writeMeta) and reads it back (readMeta). Both report failure by returning a message,
 * and writeMeta returns null on success. The first test writes twice to a converted package and
 * checks that the second write replaces the tag, that the rest of the package survives, and that
 * no temporary file is left. The others cover locations given from the package root and failure
 * cases.
 */
package belsarix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ofdspec.CustomTags;
import org.ofdspec.Document;

class MetaToolTest {
    @TempDir
    File dir;

    @Test
    void writeMetaStoresTheCustomTagFileInPlaceAndReadMetaGivesItBack() throws Exception {
        File ofd = ToolFiles.converted(dir);
        // The first write is overwritten by the second, so exactly one CustomTag must remain.
        assertNull(MetaTool.writeMeta(ofd, "<custom><old/></custom>"));
        // Non-ASCII attribute text checks that the encoding survives a round trip.
        String meta = "<custom><mydata value1='aa' 名='中文'/></custom>";
        assertNull(MetaTool.writeMeta(ofd, meta));

        assertEquals(meta, MetaTool.readMeta(ofd));
        Document doc = ToolFiles.read(ofd, "Doc_1/Document.xml");
        assertEquals("CustomTags.xml", doc.getCustomTags());
        CustomTags tags = ToolFiles.read(ofd, "Doc_1/CustomTags.xml");
        assertEquals(1, tags.getCustomTag().size());
        // A page's content still parses, so rewriting the package kept its other entries.
        assertNotNull(ToolFiles.read(ofd, "Doc_1/Pages/Page_18/Content.xml"));
        // No temporary copy, named after the package plus .tmp, stays behind.
        assertFalse(new File(dir, "s.pdf.ofd.tmp").exists());
    }

    @Test
    void readMetaFollowsPathsFromThePackageRoot() throws Exception {
        File ofd = new File(dir, "abs.ofd");
        String ns = " xmlns:ofd=\"http://www.ofdspec.org/2016\"";
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(ofd))) {
            // Name and content pairs. The CustomTags and FileLoc paths start with a slash, so
            // readMeta must resolve them from the package root, not from Doc_0.
            String[] entries = {"OFD.xml", "<ofd:OFD" + ns + "><ofd:DocBody><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>",
                "Doc_0/Document.xml", "<ofd:Document" + ns + "><ofd:CustomTags>/Doc_0/Tags.xml</ofd:CustomTags></ofd:Document>",
                "Doc_0/Tags.xml", "<ofd:CustomTags" + ns + "><ofd:CustomTag><ofd:FileLoc>/Meta/m.xml</ofd:FileLoc></ofd:CustomTag></ofd:CustomTags>",
                "Meta/m.xml", "<custom/>"};
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        assertEquals("<custom/>", MetaTool.readMeta(ofd));
    }

    @Test
    void failuresComeBackAsMessages() throws Exception {
        // A file that never had metadata: Document.xml names no CustomTags.
        assertNotNull(MetaTool.readMeta(ToolFiles.handMade(dir, "")));
        // A file that does not exist makes both calls return a message rather than throw.
        File missing = new File(dir, "missing.ofd");
        assertNotNull(MetaTool.readMeta(missing));
        assertNotNull(MetaTool.writeMeta(missing, "<a/>"));
    }
}
