package belsarix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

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
        assertNull(MetaTool.writeMeta(ofd, "<custom><old/></custom>"));
        String meta = "<custom><mydata value1='aa' 名='中文'/></custom>";
        assertNull(MetaTool.writeMeta(ofd, meta));

        assertEquals(meta, MetaTool.readMeta(ofd));
        Document doc = ToolFiles.read(ofd, "Doc_1/Document.xml");
        assertEquals("CustomTags.xml", doc.getCustomTags());
        CustomTags tags = ToolFiles.read(ofd, "Doc_1/CustomTags.xml");
        assertEquals(1, tags.getCustomTag().size());
        assertNotNull(ToolFiles.read(ofd, "Doc_1/Pages/Page_18/Content.xml"));
        assertFalse(new File(dir, "s.pdf.ofd.tmp").exists());
    }

    @Test
    void failuresComeBackAsMessages() throws Exception {
        // A file that never had metadata: Document.xml names no CustomTags.
        assertNotNull(MetaTool.readMeta(ToolFiles.handMade(dir, "")));
        File missing = new File(dir, "missing.ofd");
        assertNotNull(MetaTool.readMeta(missing));
        assertNotNull(MetaTool.writeMeta(missing, "<a/>"));
    }
}
