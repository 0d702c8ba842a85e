package belsarix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractTextToolTest {
    @TempDir
    File dir;

    @Test
    void extractTextJoinsEveryPageInPageOrder() throws Exception {
        // Page_18 sorts before Page_2 by name, so the order must come from Document.xml.
        assertEquals("Hello OFDDejaVu textSecond page", ExtractTextTool.extractText(ToolFiles.converted(dir)));
    }
}
