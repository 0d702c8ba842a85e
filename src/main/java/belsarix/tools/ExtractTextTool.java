/*
 * Concatenates the text of an OFD package without unzipping it. It walks every DocBody to its
 * Document, every page entry to its Page, and every layer to its objects. From each text object it
 * appends the value of each TextCode child, in document order.
 */
package belsarix.tools;

import java.io.File;
import java.util.List;

import org.ofdspec.CTPageBlock;
import org.ofdspec.Document;
import org.ofdspec.OFD;
import org.ofdspec.Page;
import org.ofdspec.Pages;
import org.ofdspec.TextCode;

public class ExtractTextTool {

    public static void main(String[] args) throws Exception {
        File file = new File("d:/new/new.ofd");
        System.out.println(extractText(file));
    }


    public static String extractText(File file) throws Exception {
        StringBuilder text = new StringBuilder();

        OfdReader ofdReader = new OfdReader();
        ofdReader.openWithoutUnzip(file);
        OFD ofd = ofdReader.ofd;

        List<OFD.DocBody> docBodies = ofd.getDocBody();
        for (int i = 0; i < docBodies.size(); ++i) {
            // The DocRoot path names the Document entry inside the package. Its Pages list gives
            // each page's BaseLoc.
            Pages pages = ofdReader.readEntry(Document.class, docBodies.get(i).getDocRoot()).getPages();
            List<Pages.Page> pageList = pages.getPage();
            for (Pages.Page PC : pageList) {
                String baseLoc = PC.getBaseLoc();
                String rootPath = docBodies.get(i).getDocRoot();
                // BaseLoc is resolved against the directory of the DocRoot. For example,
                // "Doc_0/Document.xml" with "Pages/Page_0/Content.xml" gives
                // "Doc_0/Pages/Page_0/Content.xml", and a DocRoot with no slash leaves BaseLoc as
                // is.
                int pos = rootPath.lastIndexOf('/');
                if (pos != -1) {
                    rootPath = rootPath.substring(0, pos + 1);
                } else {
                    rootPath = "";
                }
                Page page = ofdReader.readEntry(Page.class, rootPath + baseLoc);
                List<Page.Content.Layer> layerList = page.getContent().getLayer();
                for (Page.Content.Layer layer : layerList) {
                    List<Object> objects = layer.getChildren();
                    for (Object obj : objects) {
                        // Only text objects that are direct children of a layer are read. Paths,
                        // images and other objects are skipped.
                        if (obj instanceof CTPageBlock.TextObject) {
                            List<Object> children = ((CTPageBlock.TextObject) obj).getChildren();
                            for (int k = 0; k < children.size(); ++k) {
                                if (children.get(k) instanceof TextCode) {
                                    // Pieces are appended with no space or line break, even
                                    // between pages or documents.
                                    text.append(((TextCode) children.get(k)).getValue());
                                }
                            }
                        }
                    }
                }
            }
        }

        return text.toString();
    }

}
