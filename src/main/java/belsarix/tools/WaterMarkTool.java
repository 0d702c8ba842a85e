/*
 * Adds one centred text watermark to every page of an OFD package and writes the result to a new
 * file. Text size and per-character advances come from AWT font metrics converted to millimetres;
 * the package is then opened and unpacked through OfdReader. For each page, an annotation of type
 * Watermark is appended to that page's annotation file, reusing or creating its index entry, with
 * the font registered once in the public resources. Finally the changed parts are written into the
 * unpacked folder and repacked.
 */
package belsarix.tools;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.ofdspec.Annotations;
import org.ofdspec.CTColor;
import org.ofdspec.CTPageArea;
import org.ofdspec.CTPageBlock;
import org.ofdspec.Document;
import org.ofdspec.Page;
import org.ofdspec.PageAnnot;
import org.ofdspec.Pages;
import org.ofdspec.Res;
import org.ofdspec.TextCode;

import belsarix.FileUtils2;

/**
 * 为原始ofd文档添加水印
 */
public class WaterMarkTool {

  /**
   * Pairs a page's annotation content with its index entry, so the content can later be written to
   * the entry's FileLoc.
   */
  static final class PageAnnotHolder {
    PageAnnot pageAnnot;
    Annotations.Page annotPage;

    public PageAnnotHolder(PageAnnot pageAnnot,
        Annotations.Page annotPage) {
      this.pageAnnot = pageAnnot;
      this.annotPage = annotPage;
    }
  }

  /**
   * Runs the tool once on fixed input and output files, with size 30 and the color string "128 128
   * 128".
   */
  public static void main(String[] args) throws Exception {

    File ofdFile = new File("D:/workspace.java/ofd-viewer/public/sample/pdftest.watermark.yozo.ofd");

    File out = new File("d:/new/new.ofd");

    WaterMarkTool watermarkTool = new WaterMarkTool();
    watermarkTool.addWatermark(ofdFile, "测试谁赢", "SimSun", 30, "128 128 128", out);
  }

  private OfdReader reader;

  /**
   * Created on first use and shared by every page, so the font gets one ID and one resource entry
   * per run.
   */
  private Res.Fonts.Font watermarkFont;

  private final JLabel label = new JLabel();

  private void addWatermark(File file, String watermark, String fontFamily, Integer fontSize, String color, File out) {
    final Font font = new Font(fontFamily, Font.PLAIN, fontSize);

    // 1.计算文本宽度pt，长度pt
    label.setFont(font);

    FontMetrics fontMetrics = label.getFontMetrics(font);
    // Millimetres per point (25.4 / 72); metric widths are treated as points and multiplied into
    // millimetres.
    final float pt = 0.352778f;

    // 单位pt
    int textWidth = (int) (fontMetrics.stringWidth(watermark) * pt);
    int textHeight = (int) (fontMetrics.getHeight() * pt);

    // One rectangle serves every page; only x and y change, and each use is formatted to text at
    // once.
    final Rectangle textBbox = new Rectangle(0, 0, textWidth, textHeight);

    // 计算每一个字符的宽度
    final int textLength = watermark.length();
    float[] charWidths = new float[textLength];
    for (int i = 0; i < textLength; i++) {
      charWidths[i] = fontMetrics.charWidth(watermark.charAt(i)) * pt;
    }

    // 2.获得每一页的信息
    reader = new OfdReader();

    try {
      reader.open(file);

      Document doc = reader.document;
      // 已有的注释索引沿用，水印追加到各页已有的注释之后
      String annotationsLoc = doc.getAnnotations() == null ? "Annotations.xml" : doc.getAnnotations();
      Annotations annotations = doc.getAnnotations() == null ? new Annotations() : reader.readEntry(Annotations.class, reader.docBase + annotationsLoc);
      doc.setAnnotations(annotationsLoc);
      Document.CommonData commonData = doc.getCommonData();
      CTPageArea pageArea = commonData.getPageArea();
      String boxStr = pageArea.getPhysicalBox();
      Rectangle docBbox = null;
      if (boxStr != null) {
        docBbox = parseRect(boxStr);
      }
      // Fallback box used when CommonData gives no physical box.
      if (docBbox == null) docBbox = new Rectangle(0, 0, 210, 297);

      Pages pages = reader.document.getPages();
      List<Pages.Page> ofdPages = pages.getPage();

      // 单独保存每一页
      List<Annotations.Page> annotPages = annotations.getPage();

      List<PageAnnotHolder> allPageAnnotPairs = new ArrayList<PageAnnotHolder>();

      for (Pages.Page ofdPageInfo : ofdPages) {
        Annotations.Page annotationPage = new Annotations.Page();
        PageAnnot pageAnnotData = new PageAnnot();
        // The index entry for this page is matched by page ID; if several match, the last one and
        // its annotation file win. Without a match, the fresh objects above are used.
        for (Annotations.Page oldPage : annotPages) {
          if (oldPage.getPageID() == ofdPageInfo.getID()) {
            annotationPage = oldPage;
            pageAnnotData = reader.readEntry(PageAnnot.class, reader.docBase + oldPage.getFileLoc());
          }
        }

        String pageLoc = ofdPageInfo.getBaseLoc();
        String annotationLoc = pageLoc;
        // 去掉最后的文件名
        int pos = annotationLoc.lastIndexOf('/');
        // E.g. "Pages/Page_0/Content.xml" becomes "Pages/Page_0/Annotation.xml".
        if (pos != -1) annotationLoc = annotationLoc.substring(0, pos + 1);

        annotationLoc = annotationLoc + "Annotation.xml";

        // An entry taken from the existing index is already listed; only a new one gets its
        // FileLoc and page ID and is added to the index.
        if (!annotPages.contains(annotationPage)) {
          annotationPage.setFileLoc(annotationLoc);
          annotationPage.setPageID(ofdPageInfo.getID());

          annotPages.add(annotationPage);
        }

        // 3.读取每一页的信息
        Page ofdPage = reader.readEntry(Page.class, reader.docBase + pageLoc);

        List<PageAnnot.Annot> pageAnnots = pageAnnotData.getAnnot();

        // 4.创建水印对象
        // 获得出血和页面大小
        CTPageArea area = ofdPage.getArea();
        String pageBox = area == null ? null : area.getPhysicalBox();
        Rectangle pageBbox = null;
        if (pageBox != null) {
          pageBbox = parseRect(pageBox);
        }
        if (pageBbox == null) {
          pageBbox = docBbox;
        }

        // 创建水印对象
        // 给水印文本定位：居中
        int x = (pageBbox.width - textBbox.width) / 2;
        int y = (pageBbox.height - textBbox.height) / 2;

        textBbox.x = x;
        textBbox.y = y;

        // 5.创建Annot对象
        PageAnnot.Annot annot = new PageAnnot.Annot();
        annot.setType("Watermark");
        long annotId = reader.nextUnitId();
        annot.setID(annotId);

        PageAnnot.Annot.Appearance appearance = new PageAnnot.Annot.Appearance();

        annot.setAppearance(appearance);
        // The annotation spans the whole page box, while the text object inside it takes the
        // centred text box as its own boundary.
        appearance.setBoundary(formatRect(pageBbox));

        CTPageBlock.TextObject textObject = this.createTextObject(reader, watermark, fontFamily, fontSize, textBbox, charWidths, color);
        appearance.getChildren().add(textObject);

        // 创建annot对象结束
        pageAnnots.add(annot);

        PageAnnotHolder pageAnnotHolder = new PageAnnotHolder(pageAnnotData, annotationPage);
        allPageAnnotPairs.add(pageAnnotHolder);
      }

      // 保存
      // 更新最大索引
      reader.document.getCommonData().setMaxUnitID(reader.getMaxUnitId());

      // 保存Document
      File ofdRoot = reader.tempDir;

      // Every part is written into the unpacked folder before save, because save packs that folder
      // and then deletes it.
      FileUtils2.writeText(new File(ofdRoot, reader.docBase + "Document.xml"), reader.toXml(doc));
      // 保存PublicRes
      FileUtils2.writeText(new File(ofdRoot, reader.docBase + "PublicRes.xml"), reader.toXml(reader.pubRes));
      // 保存Annotations
      FileUtils2.writeText(new File(ofdRoot, reader.docBase + annotationsLoc), reader.toXml(annotations));

      for (PageAnnotHolder pageAnnotHolder : allPageAnnotPairs) {
        FileUtils2.writeText(new File(ofdRoot, reader.docBase + pageAnnotHolder.annotPage.getFileLoc()), reader.toXml(pageAnnotHolder.pageAnnot));
      }

      // 写出文件
      reader.save(out);

    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  private CTPageBlock.TextObject createTextObject(OfdReader reader, String watermark, String fontFamily, int fontSize, Rectangle watermarkBbox, float[] charWidths, String color) throws Exception {
    final float pt = 0.352778f;
    // Font size in points converted to millimetres, e.g. 30 gives about 10.58.
    float fontSizeMm = fontSize * pt;

    if (watermarkFont == null) {
      Res.Fonts.Font font = new Res.Fonts.Font();

      font.setFontName(fontFamily);
      font.setFamilyName(fontFamily);
      font.setID(reader.nextUnitId());

      reader.getFonts().getFont().add(font);
      watermarkFont = font;
    }

    CTPageBlock.TextObject textObject = new CTPageBlock.TextObject();
    textObject.setID(reader.nextUnitId());

    textObject.setFont(watermarkFont.getID());
    textObject.setSize(fontSizeMm);

    CTColor fillColor = new CTColor();
    fillColor.setValue(color);
    textObject.setFillColor(fillColor);

    textObject.setFill(true);
    textObject.setStroke(false);

    TextCode textCode = new TextCode();
    textCode.setX(0d);
    // The first glyph sits at X 0 and at a Y equal to the box height, e.g. 14 for a 14-high box.
    textCode.setY((double) watermarkBbox.height);

    textCode.setValue(watermark);

    StringBuilder tmp = new StringBuilder();
    final int textLength = watermark.length();
    // DeltaX lists the advance of each character before the last, separated by spaces: a
    // four-character text yields three values, and a one-character text yields none, leaving
    // DeltaX unset.
    for (int i = 1; i < textLength; i++) {
      String width = FileUtils2.formatFloat(charWidths[i - 1]);
      tmp.append(width);
      if (i != textLength - 1) tmp.append(' ');
    }

    if (tmp.length() > 0) textCode.setDeltaX(tmp.toString());

    textObject.getChildren().add(textCode);

    textObject.setBoundary(formatRect(watermarkBbox));
    return textObject;
  }

  private static Rectangle parseRect(String box) {
    // Expects four space-separated numbers, each truncated to an int, e.g. "0 0 210.5 297.9" gives
    // width 210 and height 297; fewer than four parts throws ArrayIndexOutOfBoundsException.
    String[] parts = box.split(" ");
    Rectangle bbox = new Rectangle();
    bbox.x = (int) Float.parseFloat(parts[0]);
    bbox.y = (int) Float.parseFloat(parts[1]);
    bbox.width = (int) Float.parseFloat(parts[2]);
    bbox.height = (int) Float.parseFloat(parts[3]);
    return bbox;
  }

  private static String formatRect(Rectangle rect) {
    return rect.x + " " + rect.y + " " + rect.width + " " + rect.height;
  }

}
