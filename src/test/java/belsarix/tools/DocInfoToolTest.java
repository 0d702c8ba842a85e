/*
 * Tests DocInfoTool, which reads an OFD's DocInfo as a JSON object and applies JSON to write a
 * changed copy. The ToolFiles helpers supply either a hand-made package around a DocInfo fragment
 * or a package converted from a sample PDF.
 */
package belsarix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

class DocInfoToolTest {
    @TempDir
    File dir;

    /**
     * Every DocInfo field the tool maps is given here, plus two CustomData entries; the element
     * names match the JSON keys expected below.
     */
    static final String INFO = "<ofd:DocInfo><ofd:DocID>d1</ofd:DocID><ofd:Title>T</ofd:Title><ofd:Author>A</ofd:Author>"
            + "<ofd:CreationDate>2020-01-01</ofd:CreationDate><ofd:ModDate>2020-02-02</ofd:ModDate><ofd:Creator>C</ofd:Creator>"
            + "<ofd:CreatorVersion>1.0</ofd:CreatorVersion><ofd:CustomDatas><ofd:CustomData Name=\"k1\">v1</ofd:CustomData>"
            + "<ofd:CustomData Name=\"k2\">v2</ofd:CustomData></ofd:CustomDatas></ofd:DocInfo>";

    @Test
    void mainReadsTheFirstFilesDocInfoAndWritesItIntoTheSecond() throws Exception {
        String from = "d:/workspace.java/ofd-viewer/public/sample/11111111111111111.ofd";
        String into = "d:/new/关于参加证券期货业第十次网络安全.ofd";
        // main takes no arguments and works on fixed source and target paths, so both packages are
        // placed at those paths first and removed again in finally.
        ToolFiles.inWorkDir(from, ToolFiles.handMade(dir, INFO));
        ToolFiles.inWorkDir(into, ToolFiles.converted(dir));
        try {
            DocInfoTool.main(new String[0]);
            assertEquals(JSON.parseObject("{'DocID':'d1','Title':'T','Author':'A','Creator':'C','CreatorVersion':'1.0','CreationDate':"
                    + "'2020-01-01','ModDate':'2020-02-02','CustomDatas':{'k1':'v1','k2':'v2'}}"),
                    JSON.parseObject(DocInfoTool.readDocInfoJson(new File("d:/new/new123.ofd"))));
        } finally {
            ToolFiles.removeFromWorkDir(from, into, "d:/new/new123.ofd");
        }
    }

    @Test
    void applyKeepsAbsentAndNullKeysWritesEmptyStringsAndReplacesCustomDatasWhole() throws Exception {
        File to = new File(dir, "to.ofd");
        // In the JSON applied, an empty Title is written as an empty string, a null Author and any
        // absent key keep their old values, and CustomDatas replaces the old entries rather than
        // merging with them.
        DocInfoTool.applyDocInfoJson(ToolFiles.handMade(dir, INFO), "{'Title':'','Author':null,'Creator':'N','CustomDatas':{'x':'1'}}", to);

        assertEquals(JSON.parseObject("{'DocID':'d1','Title':'','Author':'A','Creator':'N','CreatorVersion':'1.0','CreationDate':"
                + "'2020-01-01','ModDate':'2020-02-02','CustomDatas':{'x':'1'}}"), JSON.parseObject(DocInfoTool.readDocInfoJson(to)));
        assertEquals(JSON.parseObject("{'CustomDatas':{'x':'1'}}"), JSON.parseObject(DocInfoTool.readCustomDatasJson(to)));
    }

    @Test
    void documentWithoutDocInfoReadsNullAndGetsOneOnApply() throws Exception {
        // A package without DocInfo reads as null. Applying JSON creates a DocInfo that holds only
        // the given keys.
        File hand = ToolFiles.handMade(dir, "");
        assertNull(DocInfoTool.readDocInfoJson(hand));
        assertNull(DocInfoTool.readCustomDatasJson(hand));

        File to = new File(dir, "to.ofd");
        DocInfoTool.applyDocInfoJson(hand, "{'Title':'New'}", to);
        assertEquals("{\"Title\":\"New\"}", DocInfoTool.readDocInfoJson(to));
        // DocInfo without CustomDatas.
        assertEquals("{}", DocInfoTool.readCustomDatasJson(to));
    }
}
