/*
 * Builds an OFD package from page content that has already been extracted, staging every part in a
 * private temporary directory and then packing it into one file. The constructor sets up the OFD
 * root, the Document and two resource lists. Each drawPage call then adds a page, turns its text
 * lines, paths and images into OFD objects, and adds URI link actions and annotation appearances.
 * Font files, images and annotation files are written to disk as soon as they are met. Page
 * content, Document.xml, the resource lists and OFD.xml are held in memory until save, which
 * writes them, packs the directory and always deletes it. One counter, nextId, supplies every ID
 * in the document, so drawPage calls must all come before save.
 */
package belsarix;

import java.awt.Shape;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import ofd.layout.PageContent;

import org.apache.commons.io.FileUtils;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.ofdspec.Annotations;
import org.ofdspec.CTAction;
import org.ofdspec.CTCGTransform;
import org.ofdspec.CTColor;
import org.ofdspec.CTDocInfo;
import org.ofdspec.CTImage;
import org.ofdspec.CTLayer;
import org.ofdspec.CTPageArea;
import org.ofdspec.CTPageBlock;
import org.ofdspec.CTRegion;
import org.ofdspec.Document;
import org.ofdspec.Line;
import org.ofdspec.OFD;
import org.ofdspec.Page;
import org.ofdspec.PageAnnot;
import org.ofdspec.Pages;
import org.ofdspec.Res;
import org.ofdspec.TextCode;
import org.ofdspec.URI;

/**
 * Writes an OFD document
 */
public final class OfdWriter {
    /**
     * Opaque black in ARGB; glyphs of exactly this colour get no FillColor, and any other visible
     * colour does.
     */
    private static final int blackArgb = 0xff000000;
    private static final CTColor blackColor = new CTColor();
    /**
     * One context for the whole org.ofdspec package, shared by all writers, by marshal through
     * each writer's Marshaller and by the static unmarshal; if creation fails, the error is only
     * printed.
     */
    private static JAXBContext jaxbContext;

    static {
        // OFD colours are space-separated component values, here all zero.
        blackColor.setValue("0 0 0");
        try {
            jaxbContext = JAXBContext.newInstance("org.ofdspec");
        } catch (JAXBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handed unchanged to ShapeRenderer.renderRun for glyphs drawn as images; nothing in this
     * class changes either field.
     */
    public long nextKey;
    public int nextZIndex;
    /**
     * A per-writer staging directory, named by a random UUID under storageDir; package paths such
     * as Doc_1/Res/... are resolved against it.
     */
    public File tempDir;
    /**
     * Created on the first font that is not in the cache, and attached to publicRes at that
     * moment.
     */
    private Res.Fonts fonts;
    /**
     * Numbers the embedded font files font_1.otf, font_2.otf and so on; it advances even if the
     * later write of that file fails.
     */
    private int fontCounter = 1;
    /**
     * Used to store formatted floats and text,
     * to reduce allocation of transient objects.
     */
    private StringBuilder textBuffer = new StringBuilder();
    /**
     * Keyed by the source font's fontName, while the OFD font is named by baseName, so two fonts
     * with one baseName but different fontNames get separate entries.
     */
    private Map<String, Res.Fonts.Font> fontCache = new HashMap<>();
    private OFD ofd;
    /**
     * Taken from nextId in the constructor while idCounter is still 0, so it is always 1 and the
     * document folder is Doc_1.
     */
    private long docId;
    private long idCounter = 0;
    private Document document;
    private Res documentRes;
    private Res publicRes;
    private Res.MultiMedias multiMedias;
    /**
     * Pages in the order they were added; save marshals them in this order.
     */
    private List<Page> pages = new ArrayList<>();
    private Marshaller marshaller;
    /**
     * Reused for every encoded image and reset before each use, so its bytes are only valid inside
     * one encodeImage call.
     */
    private ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream();
    /**
     * Maps a hash of the encoded image bytes to its resource, so identical images share one media
     * file and MultiMedia entry.
     */
    private Map<String, ImageHash> imageHashes = new HashMap<>();
    /**
     * Stays null until writeAnnotations first writes a file; save uses a non-null map as its sign
     * to write Annotations.xml.
     */
    private Map<Long, PageAnnot> annotations;

    /**
     * Static and shared by all writers; the first constructor sets it to .ofd in the user's home
     * directory, and it is never reset.
     */
    private static File storageDir;

    public boolean hasOcrText;

    public FontPathTool fontTool = new FontPathTool();

    public OfdWriter() {
        docId = nextId();
        ofd = new OFD();
        ofd.setDocType("OFD");
        ofd.setVersion("1.0");
        OFD.DocBody docBody = new OFD.DocBody();
        CTDocInfo docInfo = new CTDocInfo();
        // The DocID is a fresh value from FileUtils2.newId, unrelated to the numeric docId
        // counter.
        docInfo.setDocID(FileUtils2.newId());
        docBody.setDocInfo(docInfo);
        docBody.setDocRoot("Doc_" + docId + "/Document.xml");
        ofd.getDocBody().add(docBody);
        document = new Document();
        document.setPages(new Pages());
        Document.CommonData data = new Document.CommonData();
        CTPageArea pageArea = new CTPageArea();
        data.setPageArea(pageArea);
        // Both resource paths are relative to the Doc_1 folder, where save writes PublicRes.xml
        // and DocumentRes.xml.
        data.getPublicRes().add("PublicRes.xml");
        data.getDocumentRes().add("DocumentRes.xml");
        document.setCommonData(data);
        documentRes = new Res();
        // Both resource lists use the base location Res, so fonts and images both land in
        // Doc_1/Res.
        documentRes.setBaseLoc("Res");
        publicRes = new Res();
        publicRes.setBaseLoc("Res");

        try {
            // If this fails, the error is only printed and the writer is still built.
            marshaller = jaxbContext.createMarshaller();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (storageDir == null) {
            storageDir = new File(System.getProperty("user.home"), ".ofd");
        }
        // Only the path is chosen here; directories are created when files are written into them.
        tempDir = new File(storageDir, UUID.randomUUID().toString());
    }

    public final Document getDocument() {
        return document;
    }

    public final Res getDocumentRes() {
        return documentRes;
    }

    /**
     * Pre-increments, so the first ID is 1. Pages, objects, fonts, media and annotations all draw
     * from this one sequence, and save stores the last value as MaxUnitID.
     */
    public final long nextId() {
        return ++idCounter;
    }

    /**
     * Save the OFD document
     *
     * @param file the file to write
     * @param password encryption password, or null for none
     */
    public final void save(File file, String password) throws Exception {
        // An Annotations index is built only when at least one page has had its annotation file
        // written.
        Annotations annotDoc = null;
        if (annotations != null) {
            annotDoc = new Annotations();
        }
        try {
            for (Page p : pages) {
                String docPath = getDocDir();
                // Page content is marshalled only here, so pages may change until save. A page
                // that fails to marshal or write fails the save.
                File docFile = new File(tempDir, docPath + "/" + pageDir(p.id) + "/Content.xml");
                try {
                    FileUtils2.writeText(docFile, marshal(p));
                } catch (Exception ex) {
                    throw new IOException("Page not written: " + docFile, ex);
                }
                if (annotDoc != null) {
                    // Only pages that writeAnnotations recorded get an entry, pointing at the
                    // Annotation.xml it already wrote in that page's folder.
                    PageAnnot pageAnnot = annotations.get(p.id);
                    if (pageAnnot != null) {
                        Annotations.Page aPage = new Annotations.Page();
                        aPage.setPageID(p.id);
                        aPage.setFileLoc(pageDir(p.id) + "/Annotation.xml");
                        annotDoc.getPage().add(aPage);
                    }
                }
            }
            String docPath = getDocDir();
            // Nothing after this point calls nextId, so the stored value is the highest ID used in
            // the document.
            document.getCommonData().setMaxUnitID(idCounter);
            if (annotDoc != null) {
                // Set before Document.xml is marshalled, so the document refers to the index only
                // when the index file is written.
                document.setAnnotations("Annotations.xml");
                FileUtils2.writeText(new File(tempDir, docPath + "/Annotations.xml"), marshal(annotDoc));
            }
            FileUtils2.writeText(new File(tempDir, docPath + "/Document.xml"), marshal(document));
            FileUtils2.writeText(new File(tempDir, docPath + "/PublicRes.xml"), marshal(publicRes));
            FileUtils2.writeText(new File(tempDir, docPath + "/DocumentRes.xml"), marshal(documentRes));
            // OFD.xml sits at the package root, and its DocRoot points into Doc_1.
            FileUtils2.writeText(new File(tempDir, "OFD.xml"), marshal(ofd));

            // OfdPacker is built from the staging directory and the target file; when a password
            // is given, encrypt is called on it.
            if (password == null) {
                new OfdPacker(tempDir, file);
            } else {
                new OfdPacker(tempDir, file).encrypt(password);
            }
        } finally {
            // Runs on success and on failure, so staged fonts, images and annotation files are
            // gone after save and a second save cannot find them.
            FileUtils2.deleteDir(tempDir);
        }
    }

    /**
     * Renders the page to OFD.
     */
    public final void drawPage(PageContent.PageData wpage) {
        // For cropped pages, width and height are swapped before the page is created, and the
        // swapped values stay in wpage for the link geometry later.
        if (wpage.cropped) {
            int t = wpage.height;
            wpage.height = wpage.width;
            wpage.width = t;
        }
        Page p = addPage(wpage.width, wpage.height);
        CTLayer lay = addLayer(p);
        // Lines, fills, strokes and images are merged into one list so they can be drawn in a
        // single pass.
        List<PageContent.Keyed> children = new ArrayList<>();
        children.addAll(wpage.lines);
        children.addAll(wpage.fills);
        children.addAll(wpage.strokes);
        children.addAll(wpage.images);
        children.sort(PageContent.byKey);

        // Only text lines, paths and images are drawn; other kinds are skipped. Sorting first
        // makes byKey the drawing order.
        for (int itIndex = 0, len = children.size(); itIndex < len; itIndex++) {
            Object it = children.get(itIndex);
            if (it instanceof PageContent.TextLine) {
                drawTextLine(lay, (PageContent.TextLine) it, wpage);
            } else if (it instanceof PageContent.LinkArea) {
                drawPath(lay, (PageContent.LinkArea) it);
            } else if (it instanceof PageContent.ImageElement) {
                drawImageObject(lay, (PageContent.ImageElement) it);
            }
        }
        // Links and annotations are handled after the layer's content, using the same page and the
        // possibly swapped size.
        writeLinks(wpage, p);
        writeAnnotations(p, wpage);
    }

    public final Page addPage(int width, int height) {
        // The page ID also names its folder, for example Pages/Page_2, and the Pages entry in
        // Document points at that folder's Content.xml.
        Page p = new Page();
        p.id = nextId();
        Page.Content content = new Page.Content();
        p.setContent(content);
        Pages.Page docPage = new Pages.Page();
        docPage.setID(p.id);
        docPage.setBaseLoc(pageDir(p.id) + "/Content.xml");
        document.getPages().getPage().add(docPage);
        //转毫米
        float fheight = height * 0.352778F;
        // Sizes arrive in points; 1 pt is 0.352778 mm, so an A4 page of 595 by 842 pt becomes
        // about 209.9 by 297.04 mm.
        float fwidth = width * 0.352778F;
        // Page size
        CTPageArea field = p.getArea();
        if (field == null) {
            field = new CTPageArea();
            p.setArea(field);
        }
        // Application, physical and content boxes are all set to the whole page, starting at
        // origin 0 0.
        String value = "0 0 " + fwidth + " " + fheight;
        field.setApplicationBox(value);
        field.setPhysicalBox(value);
        field.setContentBox(value);

        pages.add(p);
        return p;
    }

    /**
     * Appends a new layer to the page's content and returns it; drawPage uses exactly one layer
     * per page.
     */
    public static Page.Content.Layer addLayer(Page page) {
        Page.Content.Layer layer = new Page.Content.Layer();
        page.getContent().getLayer().add(layer);
        return layer;
    }

    private void drawPath(CTPageBlock block, PageContent.LinkArea path) {
        long id = nextId();
        CTPageBlock.PathObject obj = new CTPageBlock.PathObject();
        obj.setID(id);
        block.getChildren().add(obj);
        // Every path is written with the even-odd fill rule, whatever the source specified.
        obj.setRule("Even-Odd");
        // An opacity of -1 or 1 leaves Alpha unset; otherwise it is scaled to 0..255 and
        // truncated, so 0.5 gives 127.
        if (path.opacity != -1 && path.opacity != 1) {
            obj.setAlpha((int) (255 * path.opacity));
        }
        if (null!=path.pathData) {
            obj.setAbbreviatedData(path.pathData);
        }
        if (null!=path.boundary) {
            obj.setBoundary(path.boundary);
        }
        if (null!=path.clips) {
            obj.setClips(path.clips);
        }
        if (null!=path.cap) {
            obj.setCap(path.cap);
        }
        if (null!=path.join) {
            obj.setJoin(path.join);
        }
        if (path.dashPattern !=null) {
            obj.setDashPattern(path.dashPattern);
        }
        // DashOffset is written only together with a DashPattern, so an offset on its own is
        // dropped.
        if (path.dashPattern !=null) {
            obj.setDashOffset(path.dashOffset);
        }
        if (null!=path.lineWidth) {
            obj.setLineWidth(Double.valueOf(path.lineWidth));
        }
        if (null!=path.miterLimit) {
            obj.setMiterLimit(Double.valueOf(path.miterLimit));
        }
        if (null!=path.ctm) {
            obj.setCTM(path.ctm);
        }
        // Filled areas are filled with fillColor and not stroked. Others are stroked with
        // strokeColor and not filled.
        if (path.filled) {
            obj.setFill(true);
            obj.setStroke(false);
            CTColor fillColor = new CTColor();
            fillColor.setValue(FileUtils2.formatColor(path.fillColor));
            obj.setFillColor(fillColor);
        } else {
            obj.setFill(false);
            obj.setStroke(true);
            CTColor strokeColor = new CTColor();
            strokeColor.setValue(FileUtils2.formatColor(path.strokeColor));
            obj.setStrokeColor(strokeColor);
        }
    }

    /**
     * The block may be a page layer or an annotation appearance; encodeImage has already stored or
     * reused the image resource.
     */
    private void drawImageObject(CTPageBlock block, PageContent.ImageElement info) {
        CTImage obj = encodeImage(info, info.format);
        if (null!=info.boundary) {
            obj.setBoundary(info.boundary);
        }
        if (null!=info.ctm) {
            obj.setCTM(info.ctm);
        }
        addImage(block,obj);
    }

    private void writeAnnotations(Page page, PageContent.PageData wpage) {
        List<PageContent.TextBlock> blocks = wpage.blocks;
        // Pages without text blocks write no annotation file and are left out of the Annotations
        // index.
        if (blocks == null || blocks.size() == 0) {
            return;
        }
        PageAnnot annot = new PageAnnot();
        // Each text block with at least one child becomes one Annot, whose Appearance holds the
        // block's children drawn exactly as page content is.
        for (PageContent.TextBlock block : blocks) {
            List<PageContent.Keyed> children = new ArrayList<>();
            if (block.lines!=null) {
                children.addAll(block.lines);
            }
            if (block.fills!=null) {
                children.addAll(block.fills);
            }
            if (block.strokes!=null) {
                children.addAll(block.strokes);
            }
            if (block.images!=null) {
                children.addAll(block.images);
            }
            children.sort(PageContent.byKey);
            int sz = children.size();
            // A block with no children is skipped before it takes an ID.
            if (sz==0) {
                continue;
            }
            PageAnnot.Annot elem = new PageAnnot.Annot();
            if (null!=block.type) {
                elem.setType(block.type);
            }
            elem.setID(nextId());
            annot.getAnnot().add(elem);
            PageAnnot.Annot.Appearance appearance = new PageAnnot.Annot.Appearance();
            elem.setAppearance(appearance);
            for (int itIndex = 0; itIndex < sz; itIndex++) {
                Object it = children.get(itIndex);
                if (it instanceof PageContent.TextLine) {
                    drawTextLine(appearance, (PageContent.TextLine) it, wpage);
                } else if (it instanceof PageContent.LinkArea) {
                    drawPath(appearance, (PageContent.LinkArea) it);
                } else if (it instanceof PageContent.ImageElement) {
                    drawImageObject(appearance, (PageContent.ImageElement) it);
                }
            }
        }
        // The file is marshalled now, not at save. If every block was empty, an Annotation.xml
        // with no Annot entries is still written and the page is still recorded.
        String docPath = getDocDir();
        File annotationfile = new File(tempDir, docPath + "/" + pageDir(page.id) + "/Annotation.xml");
        // A write failure is thrown before the page is registered, so Annotations.xml refers
        // only to files that were written.
        try {
            FileUtils2.writeText(annotationfile, marshal(annot));
        } catch (Exception ex) {
            throw new IllegalStateException("Annotations not written: " + annotationfile, ex);
        }
        if (annotations == null) {
            annotations = new HashMap<>();
        }
        annotations.put(page.id, annot);
    }

    private void drawTextLine(CTPageBlock block, PageContent.TextLine it, PageContent.PageData wpage) {
        // Each word's width (x) and its baseline's distance below the top (y) come from its
        // glyphs, whose y is the baseline; the line is as high as its highest word.
        for (PageContent.Word run : it.words) {
            for (PageContent.Glyph cg : run.glyphs) {
                // Width is measured from the first glyph's left edge: glyphs at x 10 (width 5) and
                // x 15 (width 6) give max(15, 21) minus 10, which is 11. Because values are kept
                // with max, running the pass again changes nothing.
                run.x = Math.max(run.x, cg.x + cg.width - run.glyphs.get(0).x);
                run.y = Math.max(run.y, Math.max(cg.height, cg.fontSize));
            }
            it.height = Math.max(it.height, run.y);
        }
        //每个单词
        for (PageContent.Word run : it.words) {
            // The first glyph decides how the whole run is handled. A page without text keeps
            // the one empty word it started with, which draws nothing.
            if (run.glyphs.isEmpty()) {
                continue;
            }
            // Font, colour, alpha, flags, scale, CTM and clips are all taken from this first glyph
            // and applied to the whole word.
            PageContent.Glyph g = run.glyphs.get(0);

            // Glyphs that carry outline shapes are rendered as an image
            if (g.clipShape != null) {
                // The run's outline shapes are turned into one image by ShapeRenderer and drawn
                // like any other image, and no text object is made for the run.
                drawImageObject(block,ShapeRenderer.renderRun(wpage,
                        run.glyphs.stream().map(x -> x.clipShape).toArray(Shape[]::new),
                        run, nextKey, nextZIndex));
                continue;
            }
            Res.Fonts.Font objFont=null;
            double fontSize;
            {
                PageContent.FontInfo font = g.font;
                // Font size in millimetres: 12 pt gives about 4.233.
                fontSize = g.fontSize * 0.352778F;
                // Font definition
                objFont = fontCache.get(font.fontName);
                if (objFont == null) {
                    objFont = new Res.Fonts.Font();
                    String fontName = font.baseName;
                    objFont.setFontName(fontName);
                    objFont.setFamilyName(fontName);
                    objFont.setID(nextId());
                    fontCache.put(font.fontName, objFont);
                    if (this.fonts == null) {
                        this.fonts = new Res.Fonts();
                        publicRes.getChildren().add(this.fonts);
                    }
                    this.fonts.getFont().add(objFont);

                    // Font data
                    String file;
                    // If the raw font bytes cannot be written, FontFile stays unset and words in
                    // this font carry no glyph mapping.
                    if (font.ttf != null && (file = writeFontFile(font.ttf)) != null) {
                        objFont.setFontFile(file);
                    }
                }
            }
            CTPageBlock.TextObject obj =new CTPageBlock.TextObject();
            obj.setID(nextId());
            obj.setFont(objFont.getID());
            obj.setSize(fontSize);
            block.getChildren().add(obj);
            // Alpha
            if (g.alpha != 255) {
                obj.setAlpha(g.alpha);
            }

            // Glyph IDs only make sense against an embedded font program, so the mapping is added
            // only when a font file was written. Each character code maps one to one onto a glyph,
            // giving equal counts and a space-separated list of glyphIds starting at code 0.
            if (objFont.getFontFile() != null) {
                CTCGTransform cgtrans = new CTCGTransform();
                cgtrans.setCodeCount(run.glyphs.size());
                cgtrans.setGlyphCount(run.glyphs.size());
                StringBuilder buf = new StringBuilder();
                for (int i = 0, len = run.glyphs.size(); i < len; i++) {
                    PageContent.Glyph cg = run.glyphs.get(i);
                    buf.append(cg.glyphId);
                    if (i != len - 1) {
                        buf.append(' ');
                    }
                }
                cgtrans.setGlyphs(buf.toString());
                cgtrans.setCodePosition(0);
                obj.getChildren().add(cgtrans);
            }
            // OCR glyphs are written with fill turned off and get no stroke or colour, so the text
            // is present but not painted.
            if (g.ocr) {
                obj.setFill(false);
            } else {
                // Bold glyphs also get a stroke in the glyph's own colour.
                if (g.bold) {
                    CTColor strokeColor = new CTColor();
                    strokeColor.setValue(FileUtils2.formatColor(g.color));
                    obj.setStroke(true);
                    obj.setStrokeColor(strokeColor);
                }
                if (g.visible && g.color != blackArgb) {
                    CTColor c = new CTColor();
                    c.setValue(FileUtils2.formatColor(g.color));
                    obj.setFill(true);
                    obj.setFillColor(c);
                }
            }
            // Flag bit value 2 marks italic and bit value 4 gives weight 700; other bits are
            // ignored.
            if ((g.flags & 2) != 0) {
                obj.setItalic(true);
            }
            if ((g.flags & 4) != 0) {
                //FontWeight=”400”（Normal 属性）或占位为粗体（FontWeight=”700”，Bold 属性）
                obj.setWeight(700);
            }
            TextCode code = new TextCode();
            code.setX(0.0);
            // The boundary's top is placed run.y above the baseline, so a Y of run.y puts the text
            // on the baseline; 10 pt gives about 3.53 mm.
            code.setY(Double.valueOf(FileUtils2.formatFloat(run.y * 0.352778F)));
            code.setValue(run.text());
            // The shared buffer is cleared before DeltaX is built and again before the boundary is
            // built.
            textBuffer.setLength(0);
            PageContent.Glyph prevGlyph = g;
            for (int i = 1, len = run.glyphs.size(); i < len; ++i) {
                PageContent.Glyph cg = run.glyphs.get(i);
                float xdelta = cg.x - prevGlyph.x;
                // Each gap is the change in x from the previous glyph, converted to mm and divided
                // by the first glyph's scale. Glyphs at x 10, 16 and 23 with scale 1 give about
                // 2.12 and 2.47 mm. A one-glyph word leaves the buffer empty, so DeltaX is
                // omitted.
                textBuffer.append(FileUtils2.formatFloat(xdelta * 0.352778F / g.scale));
                if (i != len - 1) {
                    textBuffer.append(' ');
                }
                prevGlyph = cg;
            }
            if (textBuffer.length() > 0) {
                code.setDeltaX(textBuffer.toString());
            }
            obj.getChildren().add(code);

            textBuffer.setLength(0);
            // The boundary is x, top, width and height, with top = baseline minus run.y. Without
            // clips the width and height are doubled: an 11 pt word in a 12 pt line gives about
            // 7.76 by 8.47 mm. With clips they are used as measured.
            if (null==g.clips) {
                textBuffer.append(FileUtils2.formatFloat(g.x * 0.352778F)).append(" ")
                        .append(FileUtils2.formatFloat((g.y - run.y) * 0.352778F)).append(" ")
                        .append(FileUtils2.formatFloat(run.x * 2.0F * 0.352778F)).append(" ")
                        .append(FileUtils2.formatFloat(it.height * 2.0F * 0.352778F));
            } else {
                textBuffer.append(FileUtils2.formatFloat(g.x * 0.352778F)).append(" ")
                        .append(FileUtils2.formatFloat((g.y - run.y) * 0.352778F)).append(" ")
                        .append(FileUtils2.formatFloat(run.x * 0.352778F)).append(" ")
                        .append(FileUtils2.formatFloat(it.height * 0.352778F));
            }
            obj.setBoundary(textBuffer.toString());

            if (null!=g.ctm) {
                obj.setCTM(g.ctm);
            }
            if (null!=g.clips) {
                obj.setClips(g.clips);
            }
        }
    }

    private static void writeLinks(PageContent.PageData wpage, Page p) {
        // Only link annotations with an action whose dictionary holds a URI string become actions;
        // the others are skipped.
        for (PDAnnotationLink annotation : wpage.annotations) {
            PDAction action = annotation.getAction();
            if (action == null) {
                continue;
            }
            String uri = action.getCOSObject().getString(COSName.URI);
            if (uri == null) {
                continue;
            }
            PDRectangle rect = annotation.getRectangle();
            // The Actions container is created on the first qualifying link, so pages without
            // links have none.
            Page.Actions actions = p.getActions();
            if (actions == null) {
                actions = new Page.Actions();
                p.setActions(actions);
            }
            CTAction ctaction = new CTAction();
            URI uriobj = new URI();
            uriobj.setURI(uri);
            ctaction.setURI(uriobj);
            ctaction.setEvent("CLICK");
            actions.getAction().add(ctaction);

            CTRegion region = new CTRegion();
            CTRegion.Area area = new CTRegion.Area();
            region.getArea().add(area);
            ctaction.setRegion(region);

            List<Object> pathlist = area.getMoveOrLineOrQuadraticBezier();
            float x = rect.getLowerLeftX() * 0.352778F;
            // PDF并不是从上往下绘制的。OFD则是。 rect的Y原点在左下角。y=页面高度-(lly+矩形高)
            float y = (wpage.height - (rect.getLowerLeftY() + rect.getHeight())) * 0.352778F;
            float width = rect.getWidth() * 0.352778F;
            float height = rect.getHeight() * 0.352778F;
            // The click region is a closed rectangle traced from the top-left corner to top-right,
            // bottom-right, bottom-left and back to the start.
            area.setStart(x + " " + y);// 绘制起点
            Line line = new Line();
            line.setPoint1(x + width + " " + y);
            pathlist.add(line);
            line = new Line();
            line.setPoint1(x + width + " " + (y + height));
            pathlist.add(line);
            line = new Line();
            line.setPoint1(x + " " + (y + height));
            pathlist.add(line);
            line = new Line();
            line.setPoint1(x + " " + y);
            pathlist.add(line);
        }
    }

    private String getDocDir() {
        return "Doc_" + docId;
    }

    /**
     * Resolves to Doc_1/Res. Font files and image files are all written here, relative to tempDir.
     */
    public final String getDocResDir() {
        return getDocDir() + "/" + publicRes.getBaseLoc();
    }

    /**
     * Relative to the document folder; ID 5 gives Pages/Page_5.
     */
    private static String pageDir(long id) {
        return "Pages/Page_" + id;
    }

    public static void addImage(CTPageBlock block, CTImage image) {
        block.getChildren().add(image);
    }

    /**
     * Copies an image file into the document resources and returns
     * an image object that refers to it.
     */
    public final CTPageBlock.ImageObject importImage(File file) {
        String docDir = getDocResDir();
        String name = file.getName();
        String ext = FileUtils2.extensionOf(name);
        long id = nextId();
        // One ID serves as object ID, resource ID and file name: photo.png with ID 7 is stored as
        // 7.png with format png. With no extension, the format is left empty.
        String name2 = String.valueOf(id) + ext;
        FileUtils2.copyFile(file, new File(tempDir, docDir + "/" + name2));
        CTPageBlock.ImageObject obj = new CTPageBlock.ImageObject();
        obj.setID(id);
        obj.setResourceID(id);
        Res.MultiMedias multiMedias = getMultiMedias();
        Res.MultiMedias.MultiMedia media = new Res.MultiMedias.MultiMedia();
        media.setFormat(ext.isEmpty() ? ext : ext.substring(1));
        media.setID(id);
        media.setType("Image");
        media.setMediaFile(name2);
        multiMedias.getMultiMedia().add(media);
        return obj;
    }

    /**
     * Reads the raw font bytes by reflection: a field named data on the font (on the superclass
     * for OpenTypeFont), then a byte array named data inside that object. Any failure returns null
     * and no name is recorded.
     */
    private String writeFontFile(TrueTypeFont font) {
        try {
            Class<?> cls = font.getClass();
            if (font instanceof OpenTypeFont) {
                cls = cls.getSuperclass();
            }
            Field field = cls.getDeclaredField("data");
            field.setAccessible(true);
            Object tt = field.get(font);
            field = tt.getClass().getDeclaredField("data");
            field.setAccessible(true);
            byte[] data = (byte[]) field.get(tt);
            String file = "font_" + (fontCounter++) + ".otf";
            File file2 = new File(tempDir, getDocResDir()
                    + "/" + file);
            file2.getParentFile().mkdirs();

            FileUtils2.writeBytes(file2, data);
            // The name returned is relative to the Res base location, which is how FontFile refers
            // to it.
            return file;
        } catch (Exception ignored) {
        }
        return null;
    }

    private Res.MultiMedias getMultiMedias() {
        // Created once and attached to documentRes, so all media, imported or encoded, share one
        // list.
        if (multiMedias == null) {
            multiMedias = new Res.MultiMedias();
            documentRes.getChildren().add(multiMedias);
        }
        return multiMedias;
    }

    private CTImage encodeImage(PageContent.ImageElement info, String format) {
        try {
            imageBuffer.reset();
            // For masks, info.image is replaced by the result of ShapeRenderer.scaleImage with
            // factors 1 and -1 before encoding, and the element keeps the replaced image.
            if (info.mask) {
                info.image = ShapeRenderer.scaleImage(info.image, 1, -1);
            }
            ImageIO.write(info.image, format, imageBuffer);
            byte[] data = imageBuffer.toByteArray();
            String key = FileUtils2.hashOf(data);
            String ext = "." + format;
            ImageHash hash = imageHashes.get(key);
            // Only the first image with a given byte hash writes a file and a MultiMedia entry;
            // later equal images reuse its resource ID.
            if (hash == null) {
                hash = new ImageHash();
                hash.resourceId = nextId();
                imageHashes.put(key, hash);
                String file = String.valueOf(hash.resourceId) + ext;
                File file2 = new File(tempDir, getDocResDir() + "/" + file);
                file2.getParentFile().mkdirs();
                FileUtils.writeByteArrayToFile(file2, data);
                Res.MultiMedias multiMedias = getMultiMedias();
                Res.MultiMedias.MultiMedia media = new Res.MultiMedias.MultiMedia();
                media.setFormat(format);
                media.setID(hash.resourceId);
                media.setType("Image");
                media.setMediaFile(file);
                multiMedias.getMultiMedia().add(media);
            }
            // Each placement still gets its own object ID, even when the resource is shared.
            long oid = nextId();
            CTPageBlock.ImageObject obj = new CTPageBlock.ImageObject();
            obj.setID(oid);
            obj.setResourceID(hash.resourceId);
            return obj;
        } catch (Exception ex) {
            // Encoding and write failures are wrapped with the format so the failing format is
            // visible to the caller.
            throw new IllegalStateException("Image not written as " + format, ex);
        }
    }

    /**
     * Reads an element of the given class from the stream through the shared context and returns
     * its value, without the JAXBElement wrapper.
     */
    public static <T> T unmarshal(Class<T> docClass, InputStream inputStream) throws JAXBException {
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        Source source = new StreamSource(inputStream);
        JAXBElement<T> ret = unmarshaller.unmarshal(source, docClass);
        return ret.getValue();
    }

    /**
     * Failures are printed and thrown. The shared Marshaller is not thread-safe, so one writer
     * must not marshal from several threads.
     */
    public final <T> String marshal(T source) throws Exception {
        try {
            StringWriter writer = new StringWriter();
            marshaller.marshal(source, writer);
            return writer.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Holds the resource ID assigned to one distinct encoded image in imageHashes.
     */
    public static final class ImageHash {
        public long resourceId;
    }
}
