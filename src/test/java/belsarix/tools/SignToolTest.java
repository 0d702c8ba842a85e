/*
 * Checks that SignTool's main prints the keystore entry and, for an OFD whose file name holds CJK
 * characters, the document root and each page location in page order. The test generates a PKCS12
 * keystore with the JDK keytool and builds a two-image OFD under fixed folders that main reads. It
 * captures standard output while main runs. Where the JVM's file-name encoding cannot hold the OFD
 * name, main must throw IOException and the page checks are skipped.
 */
package belsarix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ofdspec.Pages;

class SignToolTest {
    @TempDir
    File dir;

    @Test
    void mainListsKeystoreEntriesAndEveryPage() throws Exception {
        File base = new File("/Users/user/workspace.neon/belsarix.v2/sign");
        File top = null;
        // Walks up from base to the highest missing ancestor. Deleting that folder later removes
        // everything the test created. If base already exists, top stays null and the assumption
        // below skips the test, so no existing folder is touched.
        for (File f = base; !f.exists(); f = f.getParentFile()) {
            top = f;
        }
        File b = new File(base, "b");
        PrintStream stdout = System.out;
        try {
            assumeTrue(top != null && new File(base, "a").mkdirs() && b.mkdirs(), "cannot create " + base);
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-storetype", "PKCS12", "-keystore", new File(base, "a/a.pfx").getPath(), "-storepass",
                    "KEYSTORE_PASSWORD", "-alias", "signer", "-keyalg", "EC", "-dname", "CN=Tester,O=Belsarix")
                    .inheritIO().start();
            assertEquals(0, keytool.waitFor());
            File ofd = new File(b, "电子签章系统介绍暨市场推广研讨会的通知.ofd");
            // 文件名须能用本机文件名编码表示（C locale 下不能）
            boolean named = Charset.forName(System.getProperty("sun.jnu.encoding")).newEncoder().canEncode(ofd.getName());
            // If the name cannot be encoded, no OFD is written.
            if (named) {
                MergeImages.createOfd(Arrays.asList(MergeImagesTest.image(dir, "a.png", "png", 20, 10).getPath(),
                        MergeImagesTest.image(dir, "b.png", "png", 30, 10).getPath()), ofd);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Autoflush with UTF-8 so the captured bytes decode with the same charset.
            System.setOut(new PrintStream(out, true, "UTF-8"));
            if (named) {
                SignTool.main(new String[0]);
            } else {
                assertThrows(IOException.class, () -> SignTool.main(new String[0]));
            }
            // Restored before the assertions so failure messages reach the real console. The
            // finally block restores it again when main throws.
            System.setOut(stdout);
            String printed = out.toString("UTF-8");

            // Runs in both branches, so the keystore listing must be printed before any
            // IOException from the OFD.
            assertTrue(printed.contains("Alias Name:signer"), printed);
            assertTrue(printed.contains("cert type:X.509"), printed);
            assertTrue(printed.contains("Owner:CN=Tester, O=Belsarix"), printed);
            assertTrue(printed.contains("public key:"), printed);
            // Reports the rest as skipped rather than passed when the OFD could not be created.
            assumeTrue(named, "file name not encodable here");
            OfdReader reader = new OfdReader();
            reader.openWithoutUnzip(ofd);
            assertTrue(printed.contains(reader.ofd.getDocBody().get(0).getDocRoot()), printed);
            int at = 0;
            // Each search starts where the previous page was found, so the locations must appear
            // in page order. A later page printed first makes indexOf return -1. Index 0 is also
            // rejected because the keystore lines come first.
            for (Pages.Page page : reader.document.getPages().getPage()) {
                at = printed.indexOf(page.getBaseLoc() + System.lineSeparator(), at);
                assertTrue(at > 0, printed);
            }
        } finally {
            System.setOut(stdout);
            if (top != null) {
                FileUtils.deleteQuietly(top);
            }
        }
    }
}
