/*
 * Copies a PDF's bookmark tree into the outline of an OFD document being written. convertOutlines
 * first maps each 0-based page position to its OFD page ID and replaces the document's outlines
 * with an empty set. It then walks the PDF outline depth first, adding one element per bookmark at
 * the matching level; bookmarks with a resolved page index get a Goto action of type Fit, and the
 * others keep only their title.
 */
package belsarix.tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.ofdspec.CTAction;
import org.ofdspec.CTDest;
import org.ofdspec.CTOutlineElem;
import org.ofdspec.Document;
import org.ofdspec.Goto;
import org.ofdspec.Outlines;
import org.ofdspec.Pages;

import belsarix.OfdWriter;

/**
 * 设置目录数据
 */
public final class OutlineConverter {

  /**
   * One scratch instance is reused for every bookmark in a run, so its fields hold the last
   * bookmark converted.
   */
  public static final class OutlineInfo {
    String title;
    int pageIndex;
    String destName;

    @Override
    public final String toString() {
      return title + ":" + pageIndex + ":" + destName;
    }
  }

  /**
   * Maps a 0-based PDF page index to an OFD page ID. The map is static: each call clears it, and
   * calls run one at a time.
   */
  private static Map<Integer, Long> pageIdByIndex = new HashMap<Integer, Long>();

  /**
   * Returns without changes when the PDF has no outline; an exception ends the conversion without
   * being rethrown, keeping the elements added so far.
   */
  public static synchronized void convertOutlines(PDDocument pdDocument, OfdWriter ofd) {
    try {
      PDPageTree pages = pdDocument.getPages();

      PDDocumentOutline outline = pdDocument.getDocumentCatalog().getDocumentOutline();

      // 1.先建立页码索引
      if (outline == null) return;

      Document document = ofd.getDocument();
      List<Pages.Page> pageList = document.getPages().getPage();
      pageIdByIndex.clear();

      int pageCount = pageList.size();
      for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
        Pages.Page page = pageList.get(pageIndex);

        pageIdByIndex.put(pageIndex, page.getID());
      }

      // 2.转换书签
      Outlines docOutlines = new Outlines();
      document.setOutlines(docOutlines);

      List<org.ofdspec.CTOutlineElem> elems = docOutlines.getOutlineElem();

      // Starts with pageIndex 0, so the first bookmark is converted only if the OFD document has a
      // page at index 0.
      OutlineInfo tempItem = new OutlineInfo();

      PDOutlineItem firstItem = outline.getFirstChild();

      convertOutlineItems(firstItem, pages, tempItem, elems);
    } catch (Exception ex) {
    }
  }

  private static void convertOutlineItems(PDOutlineItem item, PDPageTree pages, OutlineInfo current, List<CTOutlineElem> parentElems) throws Exception {
    for (; item != null; item = item.getNextSibling()) {
      // 判断使用的是上一个书签解析出的页码
      if (pageIdByIndex.get(current.pageIndex) != null || current.pageIndex == -1) {
        // 1.生成当前item信息
        current.title = item.getTitle();
        current.pageIndex = -1;
        current.destName = null;

        // A direct destination wins; the GoTo action's destination is used only when there is
        // none.
        PDDestination dest = item.getDestination();
        if (dest == null) {
          PDAction action = item.getAction();
          if (action instanceof PDActionGoTo) {
            PDActionGoTo gta = (PDActionGoTo) action;
            dest = gta.getDestination();
          }
        }

        if (dest instanceof PDPageDestination) {
          PDPageDestination pd = (PDPageDestination) dest;
          // getPageNumber gives -1 when the destination refers to a page object rather than a
          // number; the index is then found by its position in the page tree, staying -1 if the
          // page is absent.
          current.pageIndex = pd.getPageNumber();
          if (current.pageIndex == -1) {
            PDPage page = pd.getPage();
            if (page != null) {
              current.pageIndex = pages.indexOf(page);
            }
          }
        } else if (dest instanceof PDNamedDestination) {
          PDNamedDestination pdn = (PDNamedDestination) dest;
          // A named destination only records its name, and pageIndex stays -1, so no action is
          // added.
          current.destName = pdn.getNamedDestination();
        }

        CTOutlineElem elem = new CTOutlineElem();

        elem.setTitle(current.title);

        if (current.pageIndex != -1) {
          CTOutlineElem.Actions actions = new CTOutlineElem.Actions();
          elem.setActions(actions);

          CTAction action = new CTAction();
          Goto goAction = new Goto();
          CTDest ctDest = new CTDest();

          Long pageId = pageIdByIndex.get(current.pageIndex);
          ctDest.setPageID(pageId);

          ctDest.setType("Fit");

          goAction.setDest(ctDest);
          action.setGoto(goAction);
          actions.getAction().add(action);
        }

        parentElems.add(elem);

        PDOutlineItem child = item.getFirstChild();
        if (child != null) {
          // Children go into this element's own list with the same current, so after the subtree
          // returns, the next sibling is checked against the last descendant's page index.
          convertOutlineItems(child, pages, current, elem.getOutlineElem());
        }
      }
    }
  }

}
