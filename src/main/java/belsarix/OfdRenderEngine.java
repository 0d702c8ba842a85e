/*
 * Converts PDF page content into OFD page data while PDFBox walks the content stream, and can
 * instead paint a page onto a caller's Graphics2D. renderOfdPage points the engine at a small
 * scratch context, and each fill, stroke, glyph, image or shading becomes a path, glyph or image
 * element in PageContent.PageData, numbered from the OfdWriter counters; renderPage sets painting
 * and draws the same operators. Both set a lower-left, y-up transform, process the page, then its
 * annotations. Pattern and transparency group rendering swaps the shared graphics, path, clip and
 * page fields, raises patternDepth so content draws into that image, and restores them afterwards.
 */
package belsarix;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.function.PDFunction;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType0;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1CFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.PDLineDashPattern;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDSoftMask;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.ofdspec.CTClip;
import org.ofdspec.CTGraphicUnit;
import org.ofdspec.CTPath;
import ofd.layout.PageContent;
import ofd.layout.paint.CidType0GlyphRenderer;
import ofd.paint.GlyphPathProvider;
import ofd.paint.ImageColorMode;
import ofd.paint.SoftMaskPaint;
import ofd.paint.TrueTypeGlyphRenderer;
import ofd.paint.Type1GlyphRenderer;

@SuppressWarnings("WeakerAccess")
public class OfdRenderEngine extends PDFGraphicsStreamEngine {
    private static final Log log = LogFactory.getLog(OfdRenderEngine.class);

    /**
     * renderPage switches this engine to painting and turns collecting off. The defaults record OFD
     * data without drawing.
     */
    private boolean collecting = true;
    /**
     * The path, glyph, image and shading operators draw only when painting || patternDepth != 0
     * and record only when collecting && patternDepth == 0. Content rendered while a pattern paint
     * or a transparency group is built is therefore drawn into that image and never recorded,
     * whatever these two flags hold.
     */
    private boolean painting = false;

    /**
     * Supplies the running nextKey and nextZIndex counters that number recorded lines, paths and
     * images, the hasOcrText flag shared by all pages, and the fontTool whose getFont result
     * becomes each recorded glyph's font.
     */
    private OfdWriter ofdWriter;
    private PDDocument pdDocument;
    /**
     * Ten-by-ten image whose Graphics2D is the target during renderOfdPage; collection reads that
     * context's clip, transform, paint and composite, so the image does not need page-sized
     * pixels.
     */
    private BufferedImage scratchImage;
    private Graphics2D scratchGraphics;

    //--------- 页面信息（宽高在OFD文件里使用） -------------------
    private int pageWidth;
    /**
     * pageWidth and pageHeight hold the crop box size truncated to whole units. pageHeight turns
     * the bottom-up y of PDF space into the top-down y of recorded elements through pageHeight - y
     * - height, e.g. y 100 and height 12 on an 842-high page give 730.
     */
    private int pageHeight;
    /**
     * ofdPage receives every recorded element. currentLine and currentRun are the text line and
     * Word the next new glyph joins, and lastChar is the glyph recorded most recently, used both
     * to merge repeated paints of one glyph and to decide where runs and lines split.
     */
    private PageContent.PageData ofdPage;
    private PageContent.TextLine currentLine;
    private PageContent.Word currentRun;
    private PageContent.Glyph lastChar;
    /**
     * Depth of nested pattern paint creation and transparency group rendering. toPaint and
     * TransparencyGroup raise it and lower it again in finally blocks; any non-zero value turns
     * recording off and drawing on.
     */
    private int patternDepth;

    /**
     * Current drawing target: the caller's context in renderPage, the scratch context in
     * renderOfdPage, and a group image while a transparency group renders. It is null between
     * pages.
     */
    private Graphics2D graphics;
    /**
     * The Graphics2D base transform.
     */
    private AffineTransform baseTransform;
    /**
     * cropBox is the area mapped onto the target and rotation the page rotation reduced modulo
     * 360; TransparencyGroup replaces both while a group renders and puts them back afterwards.
     */
    private PDRectangle cropBox;
    private int rotation;

    /**
     * Whether transparency group images are drawn flipped on the y-axis.
     */
    private boolean flipTransparency = false;

    /**
     * Winding rule of a clip requested by clip(); -1 means no clip is pending, and endPath
     * consumes it.
     */
    private int clipWindingRule = -1;
    /**
     * Path assembled by moveTo, lineTo, curveTo, appendRectangle and closePath. Every painting
     * operator and endPath reset it, and nested renderers swap in a fresh one so a half-built
     * outer path survives.
     */
    private GeneralPath linePath = new GeneralPath();
    /**
     * The Area last passed to graphics.setClip. applyClip compares by reference, so code that
     * replaces graphics or changes its clip sets this to null to force the next applyClip to set
     * the clip again.
     */
    private Area lastClip;

    /**
     * Text rendering clipping area
     */
    private Area textClip;

    /**
     * Glyph path cache per font.
     */
    private final Map<PDFont, GlyphPathProvider> glyphRenderers = new HashMap<>();

    /**
     * Created with this engine; toPaint asks it for the Paint of every tiling pattern, passing the
     * current baseTransform.
     */
    private final TilingPatternPainter tilingPainter = new TilingPatternPainter(this);

    /**
     * Shared builder for ctm, dash, boundary, clip and path strings. Every use calls setLength(0)
     * first, so its text must be copied out with toString before the next use starts.
     */
    private StringBuilder scratchBuilder = new StringBuilder();
    /**
     * Reused by emitPath to move each recorded path to its bounds origin without allocating a new
     * transform per path.
     */
    private AffineTransform translateTransform = new AffineTransform();
    /**
     * Set once per page by renderOfdPage: null when the page has no rotation, otherwise the
     * rotate-and-translate transform that emitPath applies to recorded paths.
     */
    private AffineTransform rotationTransform;
    /**
     * Shared static identity used to reset the scratch context, so it must never be modified.
     */
    private static final AffineTransform IDENTITY = new AffineTransform();

    /**
     * Default constructor.
     */
    public OfdRenderEngine() {
        // Passes no resource page to the base engine and leaves the document, writer and scratch
        // context unset; renderOfdPage and dispose rely on all of those, so they need the
        // two-argument constructor.
        super(null);
    }

    public OfdRenderEngine(PDDocument pdDocument, OfdWriter ofdWriter) {
        super(null);

        this.pdDocument = pdDocument;
        this.ofdWriter = ofdWriter;

        // The image type is the value of ImageColorMode.RGB.getModeCode(), passed as the
        // BufferedImage type constant.
        scratchImage = new BufferedImage(10, 10, ImageColorMode.RGB.getModeCode());
        scratchGraphics = scratchImage.createGraphics();
    }

    /**
     * Releases the scratch Graphics2D; renderOfdPage draws into that context, so it must not be
     * called after this.
     */
    public final void dispose() {
        scratchGraphics.dispose();
    }

    /**
     * This will draw the page to the requested context.
     *
     * @param graphics    The graphics context to draw onto.
     * @param page        The page to draw.
     * @param all         PDF局部页面矩形
     * @throws IOException If there is an IO error while drawing the page.
     */
    public final void renderPage(Graphics graphics, PDPage page, PDRectangle all)
            throws IOException {
        // Switching to painting also stops recording, and the two flags stay as set here after the
        // method returns.
        painting = true;
        collecting = false;
        // Annotations open blocks on the page data, so painting gets page data of its own.
        ofdPage = new PageContent.PageData();
        // The cast requires a Graphics2D. Its current transform, for example a device zoom,
        // becomes baseTransform, whose scale later sizes transparency group and soft mask images.
        this.graphics = (Graphics2D) graphics;
        baseTransform = this.graphics.getTransform();
        cropBox = all;
        // Only the reduced rotation is stored; applySoftMask and showTransparencyGroup use it,
        // while this method does not rotate the target itself.
        rotation = page.getRotation() % 360;

        applyRenderingHints();

        // flip y-axis
        this.graphics.translate(0, all.getHeight());
        // Together with the preceding translate this maps PDF y onto device y as height - y; for a
        // rectangle 842 high, a point at y 100 lands at 742. The following translate then moves
        // the rectangle's lower-left corner to the origin.
        this.graphics.scale(1, -1);
        // page may be panned
        this.graphics.translate(-all.getLowerLeftX(), -all.getLowerLeftY());

        // the end result is that we have a lower-left origin, y-axis up coordinate system

        // process the page
        processPage(page);
        // Annotations are handled after the page content, so their appearances and borders are
        // drawn over it.
        for (PDAnnotation annotation : page.getAnnotations()) {
            showAnnotation(annotation);
        }

        // Dropping the reference makes any later operator call fail until the next render call
        // sets a context.
        this.graphics = null;
    }

    /**
     * This will collect the page content into the given page data.
     *
     * @param pageIndex The index of the page to process.
     * @param wpage The page data to fill.
     * @throws Exception If there is an error while processing the page.
     */
    public final void renderOfdPage(int pageIndex, PageContent.PageData wpage) throws Exception {
        // The caller's page data is filled in place; when collecting, the block below assigns new
        // lists to it, so anything already in them is dropped.
        this.ofdPage = wpage;

        {
            // The scratch context is reused for every page, so its transform is reset to identity
            // and its pixels cleared before the new flip transform is built.
            scratchGraphics.setTransform(IDENTITY);
            scratchGraphics.setBackground(Color.WHITE);
            scratchGraphics.clearRect(0, 0, scratchImage.getWidth(), scratchImage.getHeight());
            PDPage page = pdDocument.getPage(pageIndex);

            {
                // 页面旋转对应的变换，用于输出路径
                {
                    AffineTransform rotate = null;
                    int rotation = page.getRotation();
                    PDRectangle cropBox = page.getCropBox();
                    // For 90 degrees the transform rotates and then shifts by the crop height, so
                    // (x, y) becomes (h - y, x): on a 595 by 842 page the point (100, 50) maps to
                    // (792, 100). A rotation other than 90, 180 or 270 gets the turn with no
                    // shift.
                    if (rotation != 0) {
                        AffineTransform at = new AffineTransform();
                        float translateX = 0, translateY = 0;
                        switch (rotation) {
                            case 90:
                                translateX = cropBox.getHeight();
                                break;
                            case 180:
                                translateX = cropBox.getWidth();
                                translateY = cropBox.getHeight();
                                break;
                            case 270:
                                translateY = cropBox.getWidth();
                                break;
                        }
                        at.translate(translateX, translateY);
                        at.rotate((float) Math.toRadians(rotation));
                        rotate = at;
                    }
                    rotationTransform = rotate;
                }
            }

            this.graphics = scratchGraphics;
            // baseTransform is the identity here because the scratch transform was just reset, so
            // group and soft mask images made for this page use scale 1.
            baseTransform = this.graphics.getTransform();
            cropBox = page.getCropBox();
            rotation = page.getRotation() % 360;
            // A quarter turn swaps the displayed width and height, which the page data marks
            // through cropped.
            if (rotation == 90 || rotation == 270) {
                this.ofdPage.cropped = true;
            }
            // Fractional crop sizes are truncated, e.g. 595.28 becomes 595, and every later y flip
            // uses the truncated height.
            pageWidth = (int) cropBox.getWidth();
            pageHeight = (int) cropBox.getHeight();

            applyRenderingHints();

            // flip y-axis
            this.graphics.translate(0, cropBox.getHeight());
            this.graphics.scale(1, -1);
            // page may be panned
            this.graphics.translate(-cropBox.getLowerLeftX(), -cropBox.getLowerLeftY());

            // the end result is that we have a lower-left origin, y-axis up coordinate system

            if (collecting) {
                // Recording starts from fresh lists and one empty line holding one empty Word, so
                // generate can always append to currentRun without a null check.
                ofdPage.width = pageWidth;
                ofdPage.height = pageHeight;
                ofdPage.rotation = rotation;
                ofdPage.lines = new ArrayList<>();
                ofdPage.images = new ArrayList<>();
                ofdPage.fills = new ArrayList<>();
                ofdPage.strokes = new ArrayList<>();
                ofdPage.annotations = new ArrayList<>();

                currentLine = new PageContent.TextLine();
                currentRun = new PageContent.Word();
                currentLine.words.add(currentRun);
                ofdPage.lines.add(currentLine);
                // Clearing lastChar keeps the first glyph of this page from merging with, or being
                // measured against, the last glyph of the previous page.
                lastChar = null;

                patternDepth = 0;
            }

            // process the page
            processPage(page);
            // showAnnotation opens a block on ofdPage for each annotation it shows and sets dirty
            // to false when it finishes.
            for (PDAnnotation annotation : page.getAnnotations()) {
                showAnnotation(annotation);
            }

            // The scratch context itself stays alive for the next page; only the reference is
            // cleared.
            this.graphics = null;
            // nextKey is a running id shared by all recorded elements. The last line takes the
            // next one.
            currentLine.key = ofdWriter.nextKey++;
        }
    }

    /**
     * Sets bicubic interpolation, quality rendering and antialiasing only when output is drawn
     * rather than recorded. fillPath and drawImage call it again afterwards to undo the temporary
     * antialias and interpolation changes they make.
     */
    private void applyRenderingHints() {
        if (painting || patternDepth != 0) {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
    }

    /**
     * Render the tiling pattern to the current graphics.
     *
     * @param g               graphics
     * @param pattern         tiling pattern
     * @param colorSpace      color space for uncolored pattern or null
     * @param color           color for uncolored pattern or null
     * @param patternMatrix   the pattern matrix
     */
    final void runTilingPattern(Graphics2D g, PDTilingPattern pattern,
                                PDColorSpace colorSpace, PDColor color, Matrix patternMatrix) throws IOException {
        // Runs the pattern content stream on g with a fresh path, no pending clip and lastClip
        // cleared, so the first applyClip sets the clip on g. flipTransparency true makes
        // transparency groups inside the tile draw flipped. The five saved fields are put back
        // after processTilingPattern returns.
        Graphics2D oldGraphics = graphics;
        graphics = g;

        GeneralPath oldLinePath = linePath;
        linePath = new GeneralPath();

        int oldClipWindingRule = clipWindingRule;
        clipWindingRule = -1;
        Area oldLastClip = lastClip;
        lastClip = null;

        boolean oldFlipTG = flipTransparency;
        flipTransparency = true;

        // turn on antialiasing
        applyRenderingHints();

        processTilingPattern(pattern, color, colorSpace, patternMatrix);

        // restore the Graphics2D properties
        flipTransparency = oldFlipTG;
        graphics = oldGraphics;
        linePath = oldLinePath;
        lastClip = oldLastClip;
        clipWindingRule = oldClipWindingRule;
    }

    /**
     * Clamp RGB value to valid range.
     *
     * @param component  input value
     * @return  clamped result
     */
    private static float clamp01(float component) {
        // Color(float, float, float) rejects components outside 0 to 1, so values from toRGB are
        // clamped, e.g. 1.02 becomes 1 and -0.01 becomes 0.
        if (component < 0) {
            return 0;
        } else if (component > 1) {
            return 1;
        } else {
            return component;
        }
    }

    /**
     * Convert a PD color to a Paint.
     *
     * @param color PD color, may be PDPattern
     */
    private Paint toPaint(PDColor color) throws IOException {
        PDColorSpace colorSpace = color.getColorSpace();
        // Pattern colours raise patternDepth while the Paint is built, so anything rendered for it
        // is drawn rather than recorded; the finally block lowers it again on every return or
        // exception.
        if (colorSpace instanceof PDPattern) {
            ++patternDepth;
            try {
                PDPattern patternSpace = (PDPattern) colorSpace;
                PDAbstractPattern pattern = patternSpace.getPattern(color);
                if (pattern instanceof PDTilingPattern) {
                    PDTilingPattern tilingPattern = (PDTilingPattern) pattern;
                    // A coloured tiling pattern carries its own colours, so no colour space or
                    // colour is passed; an uncoloured one is painted in the pattern's underlying
                    // colour space with the components of color.
                    if (tilingPattern.getPaintType() == PDTilingPattern.PAINT_COLORED) {
                        return tilingPainter.createPaint(tilingPattern, null, null, baseTransform);
                    } else {
                        return tilingPainter.createPaint(tilingPattern, patternSpace.getUnderlyingColorSpace(), color, baseTransform);
                    }
                } else {
                    // Any pattern that is not tiling is handled as a shading pattern. Its matrix
                    // is joined to the initial matrix rather than the current CTM, because pattern
                    // space is tied to the default coordinate space of the page.
                    PDShadingPattern shadingPattern = (PDShadingPattern) pattern;
                    PDShading shading = shadingPattern.getShading();
                    if (shading == null) {
                        // A missing shading gives fully transparent black, so the fill paints
                        // nothing.
                        log.error("shadingPattern is null, will be filled with transparency");
                        return new Color(0, 0, 0, 0);
                    }
                    return shading.toPaint(Matrix.concatenate(getInitialMatrix(), shadingPattern.getMatrix()));
                }
            } finally {
                --patternDepth;
            }
        }
        // Plain colours become opaque AWT colours; transparency comes from the composite each
        // caller sets, not from this Paint.
        float[] rgb = colorSpace.toRGB(color.getComponents());
        return new Color(clamp01(rgb[0]), clamp01(rgb[1]), clamp01(rgb[2]));
    }

    /**
     * Pushes the graphics state's clip to graphics only when it is a different object from the one
     * pushed last, so a series of fills under one clip calls setClip once.
     */
    private void applyClip() {
        Area clippingPath = getGraphicsState().getCurrentClippingPath();
        if (clippingPath != lastClip) {
            graphics.setClip(clippingPath);
            lastClip = clippingPath;
        }
    }

    /**
     * @throws IOException If there is an IO error while beginning the text.
     */
    @Override
    public void beginText() throws IOException {
        // Starts an empty outline set for this text object; glyphs add to it only when the
        // rendering mode includes clipping.
        applyClip();
        textClip = new Area();
    }

    /**
     * @throws IOException If there is an IO error while ending the text.
     */
    @Override
    public void endText() throws IOException {
        PDGraphicsState state = getGraphicsState();
        RenderingMode renderingMode = state.getTextState().getRenderingMode();
        // For clip modes the state's clip is intersected with the union of all glyph outlines once
        // the text object ends; an empty union leaves the clip alone. lastClip is cleared so the
        // next paint pushes the narrowed clip.
        if (renderingMode.isClip() && !textClip.isEmpty()) {
            state.intersectClippingPath(textClip);
            textClip = null;
            lastClip = null;
        }
    }

    /**
     * Builds each glyph outline in user space and then records it through generate, draws it, or
     * both, as the rendering mode and flags require; outline providers are cached per font.
     */
    @Override
    protected void showFontGlyph(Matrix textRenderingMatrix, PDFont font, int code, String unicode,
                                 Vector displacement) throws IOException {

        // 字体的 1x1 矩阵
        AffineTransform at = textRenderingMatrix.createAffineTransform();
        // Text rendering matrix times font matrix takes glyph units to user space: with a 0.001
        // font matrix at 12 pt, an outline 500 units wide comes out 6 units wide.
        at.concatenate(font.getFontMatrix().createAffineTransform());

        GlyphPathProvider glyph2D;

        glyph2D = glyphRenderers.get(font);

        // cache miss, create and add
        if (glyph2D == null) {
            // TrueType fonts and Type 0 fonts with a CIDFontType2 descendant use
            // TrueTypeGlyphRenderer, Type 1 and Type 1C fonts use Type1GlyphRenderer, and
            // CIDFontType0 descendants use CidType0GlyphRenderer. Any other Type 0 descendant
            // leaves null and ends in UnsupportedOperationException; any other font class throws
            // IllegalStateException.
            if (font instanceof PDTrueTypeFont) {
                PDTrueTypeFont ttfFont = (PDTrueTypeFont) font;
                glyph2D = new TrueTypeGlyphRenderer(ttfFont);
            } else if (font instanceof PDType1Font) {
                PDType1Font type1Font = (PDType1Font) font;
                glyph2D = new Type1GlyphRenderer(type1Font);
            } else if (font instanceof PDType1CFont) {
                PDType1CFont ttfFont = (PDType1CFont) font;
                glyph2D = new Type1GlyphRenderer(ttfFont);
            } else if (font instanceof PDType0Font) {
                PDType0Font type0Font = (PDType0Font) font;
                if (type0Font.getDescendantFont() instanceof PDCIDFontType2) {
                    glyph2D = new TrueTypeGlyphRenderer(type0Font);
                } else if (type0Font.getDescendantFont() instanceof PDCIDFontType0) {
                    // Type 0 Font with CFF font
                    PDCIDFontType0 cidType0Font = (PDCIDFontType0) type0Font.getDescendantFont();
                    glyph2D = new CidType0GlyphRenderer(cidType0Font);
                } else {
                    glyph2D = null;
                }
            } else {
                throw new IllegalStateException("Bad font type: " + font.getClass().getSimpleName());
            }

            // Only successful lookups are cached, so an unsupported Type 0 descendant is looked up
            // again on each glyph and throws each time.
            if (glyph2D != null) {
                glyphRenderers.put(font, glyph2D);
            }
        }
        if (glyph2D == null) {
            throw new UnsupportedOperationException("No font for " + font.getName());
        }
        // ttf is set only for embedded fonts served by TrueTypeGlyphRenderer and cffFont only for
        // other embedded fonts; a non-embedded font leaves both unset. generate uses them for the
        // font lookup, the glyph id and the clip outline kept on the glyph.
        TrueTypeFont ttf = null;
        boolean cffFont = false;
        PDGraphicsState state = getGraphicsState();
        RenderingMode renderingMode = state.getTextState().getRenderingMode();
        GeneralPath path = glyph2D.getGlyphPath(code);
        // A null outline skips everything below, so such a glyph is neither recorded, drawn nor
        // added to a text clip.
        if (path != null) {
            if (!font.isEmbedded()) {
                // stretch non-embedded glyphs to the width given by the PDF
                float widthFromFont = font.getWidthFromFont(code);
                // Non-embedded glyphs are stretched to the PDF width: a font width of 500 with a
                // displacement of 0.55 (550 in glyph units) scales x by 1.1. The tolerance avoids
                // scaling when the two widths already agree.
                if (widthFromFont > 0 && Math.abs(widthFromFont - displacement.getX() * 1000) > 0.0001) {
                    at.scale(displacement.getX() * 1000 / widthFromFont, 1);
                }
            } else if (glyph2D instanceof TrueTypeGlyphRenderer) {
                ttf = ((TrueTypeGlyphRenderer) glyph2D).getTrueTypeFont();
            } else {
                cffFont = true;
            }
            Shape glyph = at.createTransformedShape(path);

            // invisible text that still carries unicode
            boolean isOcr = unicode != null && renderingMode == RenderingMode.NEITHER;
            // hasOcrText is held by the writer and not cleared here; once set, generate stops
            // writing horizontal-scale matrices for all later glyphs.
            if (isOcr && !ofdWriter.hasOcrText) {
                ofdWriter.hasOcrText = true;
            }
            // Invisible text that carries unicode takes this branch too, so it is recorded with
            // ocr set; renderingMode.isFill() is passed as the visible flag, so it is recorded as
            // invisible.
            if (renderingMode.isFill() || isOcr) {
                graphics.setComposite(state.getNonStrokingJavaComposite());
                graphics.setPaint(fillPaint());
                applyClip();
                // Recording happens only for top-level content; glyphs inside patterns or groups
                // exist only as pixels of that image.
                if (collecting && patternDepth == 0) {
                    generate(glyph, textRenderingMatrix, unicode, code, font, state, ttf, cffFont,
                            renderingMode.isStroke(), renderingMode.isFill(), isOcr);
                }
                if (painting || patternDepth != 0) {
                    graphics.fill(glyph);
                }
            }
            // In fill-and-stroke modes generate runs twice for one glyph; the second call finds
            // the glyph just recorded with the same code and position and marks it bold instead of
            // adding another.
            if (renderingMode.isStroke()) {
                graphics.setComposite(state.getStrokingJavaComposite());
                graphics.setPaint(strokePaint());
                graphics.setStroke(createStroke());
                applyClip();
                if (collecting && patternDepth == 0) {
                    generate(glyph, textRenderingMatrix, unicode, code, font, state, ttf, cffFont,
                            true, renderingMode.isFill(), false);
                }
                if (painting || patternDepth != 0) {
                    graphics.draw(glyph);
                }
            }
            // The outline is kept for endText whether or not it was painted, so a clip-only mode
            // adds it without painting or recording anything.
            if (renderingMode.isClip()) {
                textClip.add(new Area(glyph));
            }
        }
    }

    /**
     * Turns one painted glyph into page data. Glyphs without unicode become small PNG images; the
     * others become PageContent.Glyph entries that either update an earlier paint of the same
     * glyph or join the current run, with new runs and lines started as position and style change.
     */
    private void generate(Shape glyph, Matrix textRenderingMatrix, String unicode, int code, PDFont pdFont,
                          PDGraphicsState state, TrueTypeFont ttf, boolean cffFont, boolean isStroke,
                          boolean isFill, boolean isOcr) throws IOException {
        // Clip and glyph bounds are both in the context's user space; adding the transform's x
        // translation and flipping y against pageHeight moves them into the top-down page space of
        // the recorded data.
        Rectangle clip = graphics.getClipBounds();

        Rectangle bounds = glyph.getBounds();
        // An empty outline such as a space has zero-size bounds, so it takes the matrix scale as
        // its size, e.g. 12 by 12 at 12 pt, and can still be placed, clipped and merged.
        if (bounds.width == 0) {
            bounds.width = (int) textRenderingMatrix.getScaleX();
        }
        if (bounds.height == 0) {
            bounds.height = (int) textRenderingMatrix.getScaleY();
        }
        AffineTransform transform = graphics.getTransform();
        double tx = transform.getTranslateX();
        double ty = transform.getTranslateY();

        //noinspection ConstantConditions
        bounds.x += tx;
        clip.x += tx;

        clip.y = pageHeight - clip.y - clip.height;
        bounds.y = pageHeight - bounds.y - bounds.height;

        // Glyphs wholly outside the clip are dropped; partly clipped ones keep the overlap as
        // clipper, which buildClip later turns into the glyph's clip.
        if (!clip.intersects(bounds)) {
            return;
        }
        Rectangle clipper = null;
        if (!clip.contains(bounds)) { // PDF虽然是直接画图的，一般情况下不会溢出，这里需要处理一下
            clipper = clip.intersection(bounds);
        }

        // The frame is anchored at the baseline origin, not the outline: x is the matrix x plus tx
        // and y is ty minus the matrix y. On an 842-high page with a zero lower-left corner, a
        // baseline at y 700 gives frame.y 142.
        Rectangle frame = new Rectangle(0, 0, bounds.width, bounds.height);
        frame.x = (int) (tx + textRenderingMatrix.getTranslateX());
        frame.y = (int) (ty - textRenderingMatrix.getTranslateY());

        //noinspection ReplaceNullCheck
        if (unicode == null) {
            // ShapeRenderer renders the outline with the current paint; the frame is moved up by
            // its height so the image box starts at the glyph top, e.g. 142 with height 12 gives
            // 130. Its key and z-index come from the writer counters.
            BufferedImage image = ShapeRenderer.renderGlyph(glyph, textRenderingMatrix, graphics.getPaint());
            if (image != null) {
                PageContent.ImageElement element = new PageContent.ImageElement(image, ofdWriter.nextKey++, "png", ofdWriter.nextZIndex++);
                frame.y -= frame.height;
                setImageBox(ofdPage, element, frame);

                ofdPage.images.add(element);
            }
        } else {
            // 按页面旋转调整坐标
            if (rotation != 0) {
                // With pageHeight 842 and rotation 90, a frame at left 72 and top 142 becomes x
                // 700 and y 72; for 270 the frame width is added to the new y.
                int left = frame.x;
                int top = frame.y;
                int width = frame.width;
                switch (rotation % 360) {
                    case 90: {
                        frame.x = pageHeight - top;
                        frame.y = left;
                        break;
                    }
                    case 180: {
                        frame.x = pageWidth - left;
                        frame.y = pageHeight - top;
                        break;
                    }
                    case 270: {
                        frame.x = top;
                        frame.y = pageWidth - left + width;
                        break;
                    }
                }
            }
            // A repeat paint matches on the same code and a position less than one unit away.
            // lastChar is checked first, then every glyph of the current line; earlier lines are
            // not searched.
            boolean merged = false; // 测试字符是否已经画过
            if (lastChar != null) {
                if (merged = isSameChar(lastChar, code, frame)) {
                    {
                        // A match ORs 4 into flags when the glyph's font has no TrueType data; a
                        // stroke paint marks it bold and a fill paint marks it visible, so an
                        // invisible OCR glyph that is later filled becomes visible.
                        if (lastChar.font.ttf == null) {
                            lastChar.flags |= 4;
                        }
                        if (isStroke) {
                            lastChar.bold = true;
                        } else {
                            lastChar.visible = true;
                        }
                    }
                } else {
                    List<PageContent.Glyph> glyphs = collectChars(currentLine);

                    int index = findMatchingChar(glyphs, unicode, code, frame);
                    if (index != -1) {
                        merged = true;
                        PageContent.Glyph first = glyphs.get(index);
                        if (first.font.ttf == null) {
                            first.flags |= 4;
                        }
                        if (isStroke) {
                            first.bold = true;
                        } else {
                            first.visible = true;
                        }
                    }
                }
            }
            if (!merged) {
                // getColor reports the paint set in showFontGlyph when that paint is a plain
                // Color; the run keeps its own Paint separately below.
                Color color = graphics.getColor();
                PageContent.Glyph ch = new PageContent.Glyph(unicode, code, frame.x, frame.y, frame.width, frame.height, color.getRGB());
                ch.ocr = isOcr;
                ch.visible = isFill;
                ch.bold = isStroke;
                if (cffFont) {
                    ch.clipShape = glyph;
                }
                Composite composite = graphics.getComposite();
                // Alpha comes from the fill or stroke composite chosen in showFontGlyph, scaled to
                // 0 to 255 and truncated: an alpha of 0.5 gives 127.
                if (composite instanceof AlphaComposite) {
                    ch.alpha = (int) (255 * ((AlphaComposite) composite).getAlpha());
                }

                // Text turned a quarter has a matrix scaleY of 0, so the size falls back to the
                // font size times the text matrix's x scaling factor, e.g. 12 times 1 gives 12.
                float scaleY = textRenderingMatrix.getScaleY();
                if (scaleY == 0) {
                    scaleY = state.getTextState().getFontSize() * getTextMatrix().getScalingFactorX();
                }
                // The font object from fontTool is given this glyph's ttf, so other glyphs that
                // share that object see the most recent value.
                ch.font = ofdWriter.fontTool.getFont(pdFont, ttf);
                ch.font.ttf = ttf;
                ch.fontSize = scaleY;
                ch.bold = isStroke;
                if (ttf != null) {
                    // Glyph ids come from the PDF font's code-to-GID mapping for TrueType and Type
                    // 0 fonts; a result of 0 falls back to the character code itself.
                    if (pdFont instanceof PDTrueTypeFont) {
                        ch.glyphId = ((PDTrueTypeFont) pdFont).codeToGID(code);
                    } else if (pdFont instanceof PDType0Font) {
                        ch.glyphId = ((PDType0Font) pdFont).codeToGID(code);
                    }
                    if (ch.glyphId == 0) {
                        ch.glyphId = code;
                    }

                    if (!ofdWriter.hasOcrText) {
                        // 横向缩放：scaleX 与 scaleY 不同时记录相对缩放
                        float scaleX = textRenderingMatrix.getScaleX();
                        scaleY = textRenderingMatrix.getScaleY();
                        if (scaleX != scaleY) {
                            scaleX /= scaleY;
                            // A ratio above 5 ends the call, so that glyph is not recorded at all;
                            // otherwise scaleX 6 over scaleY 12 gives 0.5 and ctm "0.5 0 0 1 0 0".
                            if (scaleX > 5) {
                                return;
                            }
                            scratchBuilder.setLength(0);
                            scratchBuilder.append(scaleX).append(" 0 0 1").append(" 0 0");
                            //noinspection SpellCheckingInspection
                            ch.ctm = scratchBuilder.toString();
                            ch.scale = scaleX;
                        }
                    }
                }

                // The angle of the text baseline is in degrees, normalised to 0..359, and the page
                // rotation is then subtracted. angle can therefore be negative, for example 0 - 90
                // = -90. A non-zero value replaces any scaling matrix stored in ctm.
                double angle = Math.atan2(-textRenderingMatrix.getShearX(), textRenderingMatrix.getScaleX()) * 180 / 3.1415f;
                int a = (int) Math.round(angle);
                a = (360 + a) % 360;
                ch.angle = a - rotation;
                // The rotation matrix replaces any scale matrix stored above; for an angle of 30
                // it reads "0.8660254 0.5 -0.5 0.8660254 0 0".
                if (ch.angle != 0) {
                    scratchBuilder.setLength(0);
                    float cos = (float) Math.cos(ch.angle * Math.PI / 180);
                    float sin = (float) Math.sin(ch.angle * Math.PI / 180);
                    //noinspection SpellCheckingInspection
                    scratchBuilder.append(cos).append(' ').append(sin).append(' ');
                    scratchBuilder.append(-sin).append(' ').append(cos).append(' ');
                    //noinspection SpellCheckingInspection
                    scratchBuilder.append("0 0");
                    ch.ctm = scratchBuilder.toString();
                }
                if (clipper != null) {
                    ch.clips = buildClip(clipper, bounds);
                }
                // A glyph whose y is within 3 units of the previous one stays on the current line.
                // A new Word starts when either glyph has a non-zero angle or when font name,
                // colour, scale, flags, size, alpha, clip or bold differ.
                if (lastChar != null) {
                    boolean makeRun = false;
                    if (Math.abs(lastChar.y - ch.y) < 3) {
                        if (ch.angle != 0 || lastChar.angle != 0) {
                            makeRun = true;
                        } else if (!ch.font.fontName.equals(lastChar.font.fontName)) {
                            makeRun = true;
                        } else if (lastChar.color != ch.color) {
                            makeRun = true;
                        } else if (lastChar.scale != ch.scale || lastChar.flags != ch.flags || lastChar.fontSize != ch.fontSize || ch.alpha != lastChar.alpha || ch.angle != lastChar.angle || ch.clips != null || lastChar.clips != null || ch.bold != lastChar.bold) {
                            makeRun = true;
                        } else {
                            // With equal style a new Word also starts around any ISO control
                            // character and where text switches between code points below 128 and
                            // above 128.
                            int p1 = Character.codePointAt(ch.text, 0), p2 = Character.codePointAt(lastChar.text, 0);
                            boolean c1 = Character.isISOControl(p1), c2 = Character.isISOControl(p2);
                            {
                                if (c1 && !c2) {
                                    makeRun = true;
                                }
                                if (!c1 && c2) {
                                    makeRun = true;
                                }
                                if (c1 && c2) {
                                    makeRun = true;
                                }
                                if (p1 > 128 && p2 < 128) {
                                    makeRun = true;
                                }
                                if (p1 < 128 && p2 > 128) {
                                    makeRun = true;
                                }
                            }
                            // A gap of more than 10 units also splits, e.g. a previous glyph at x
                            // 100 with width 10 and a new one at 125 leaves 15. A glyph moving
                            // back to x 50 with width 10 ends 40 short of 100 and splits too.
                            // Widths of exactly 1 skip the check.
                            if (ch.x > lastChar.x) {
                                if (lastChar.width != 1) {
                                    // 与前一字符相距过远时分割
                                    if (Math.abs(lastChar.x + lastChar.width - ch.x) > 10) {
                                        makeRun = true;
                                    }
                                }
                            }
                            if (ch.x < lastChar.x) {
                                if (ch.width != 1) {
                                    // 与前一字符相距过远时分割
                                    if (Math.abs(ch.x + ch.width - lastChar.x) > 10) {
                                        makeRun = true;
                                    }
                                }
                            }
                            // A run holds glyphs that either all keep a clip outline or all lack
                            // one.
                            if ((lastChar.clipShape != null && ch.clipShape == null) || (lastChar.clipShape == null && ch.clipShape != null)) {
                                makeRun = true;
                            }
                        }
                        if (makeRun) {
                            currentRun = new PageContent.Word();
                            currentLine.words.add(currentRun);
                        }
                    } else {
                        // Any larger y change closes the line with the next key. While
                        // ofdPage.dirty is true the page's single initial line is moved into the
                        // current block and the new line goes there too; otherwise the new line
                        // goes onto the page's list. Each new line starts with a fresh Word.
                        currentLine.key = ofdWriter.nextKey++;
                        if (ofdPage.dirty && ofdPage.lines.size() == 1) {
                            PageContent.TextLine line = ofdPage.lines.remove(0);
                            PageContent.TextBlock block = ofdPage.getCurrentBlock();
                            block.addLine(line);
                        }
                        currentLine = new PageContent.TextLine();

                        if (ofdPage.dirty) {
                            PageContent.TextBlock block = ofdPage.getCurrentBlock();
                            block.addLine(currentLine);
                        } else {
                            ofdPage.lines.add(currentLine);
                        }
                        currentRun = new PageContent.Word();
                        currentLine.words.add(currentRun);
                    }
                }
                // The run's colour is fixed by the paint in effect for its first glyph.
                currentRun.glyphs.add(ch);
                if (currentRun.color == null) {
                    currentRun.color = graphics.getPaint();
                }
                lastChar = ch;
            }
        }
    }

    /**
     * Linear scan returning the index of the first glyph with the same code and position, or -1.
     */
    private int findMatchingChar(List<PageContent.Glyph> line, String text, int code, Rectangle frame) {
        int index = -1;
        for (int i = 0; i < line.size(); i++) {
            if (isSameChar(line.get(i), code, frame)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Flattens the line's Words in order, so indexes follow the order glyphs were added.
     */
    private static List<PageContent.Glyph> collectChars(PageContent.TextLine line) {
        List<PageContent.Glyph> chars = new ArrayList<>();
        for (PageContent.Word word : line.words) {
            chars.addAll(word.glyphs);
        }
        return chars;
    }

    /**
     * The code must match exactly and both coordinates must differ by less than 1 unit.
     */
    private static boolean isSameChar(PageContent.Glyph pre, int code, Rectangle frame) {
        if (pre.code == code && Math.abs(pre.x - frame.x) < 1 && Math.abs(pre.y - frame.y) < 1) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
        // The corners are joined in the given order and closed, which gives fillPath's rectangle
        // test one moveTo and three lineTo segments.
        linePath.moveTo((float) p0.getX(), (float) p0.getY());
        linePath.lineTo((float) p1.getX(), (float) p1.getY());
        linePath.lineTo((float) p2.getX(), (float) p2.getY());
        linePath.lineTo((float) p3.getX(), (float) p3.getY());
        linePath.closePath();
    }

    /**
     * Wraps paint with the state's soft mask. The mask group is rendered through
     * TransparencyGroup, reduced to one grey channel, turned to match the page rotation, and its
     * box moved the same way; without a mask, group or image, paint comes back unchanged.
     */
    private Paint applySoftMask(Paint paint, PDSoftMask softMask) throws IOException {
        if (softMask == null || softMask.getGroup() == null) {
            return paint;
        }

        PDColor backdropColor = null;
        // Only luminosity masks use a backdrop, and only when both the backdrop array and the
        // group's colour space are present.
        if (COSName.LUMINOSITY.equals(softMask.getSubType())) {
            COSArray backdropArray = softMask.getBackdropColor();
            PDColorSpace colorSpace = softMask.getGroup().getGroup().getColorSpace();
            if (colorSpace != null && backdropArray != null) {
                backdropColor = new PDColor(backdropArray, colorSpace);
            }
        }

        // get the transparency as AWT image for the soft mask
        TransparencyGroup transparencyGroup = new TransparencyGroup(softMask.getGroup(),
                true, softMask.getInitialTransformationMatrix(), backdropColor);
        // A null image means the group's box does not meet the clip, so the paint is returned
        // unmasked.
        BufferedImage image = transparencyGroup.getImage();
        if (image == null) {
            return paint;
        }


        final BufferedImage tmpImage;
        // Alpha masks copy the rendered alpha raster into a grey image; luminosity masks draw the
        // rendered colours into a grey image, which converts them to grey levels. Any other
        // subtype throws.
        if (COSName.ALPHA.equals(softMask.getSubType())) {
            tmpImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            tmpImage.setData(image.getAlphaRaster());
        } else if (COSName.LUMINOSITY.equals(softMask.getSubType())) {
            tmpImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            Graphics g = tmpImage.getGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
        } else {
            throw new IOException("Invalid soft mask subtype.");
        }
        image = tmpImage;


        final BufferedImage rotated;
        switch (rotation % 360) {
            case 0:
                rotated = image;
                break;
            // A quarter turn needs swapped dimensions; pivoting at half the source height sends
            // the source's left edge to the new image's top edge, so the turned image starts at
            // the origin.
            case 90: {
                rotated = new BufferedImage(image.getHeight(), image.getWidth(), BufferedImage.TYPE_BYTE_GRAY);
                AffineTransform quarterTurns = AffineTransform.getQuadrantRotateInstance(1, image.getHeight() / 2., image.getHeight() / 2.);
                Graphics2D graphics = (Graphics2D) rotated.getGraphics();
                graphics.drawImage(image, quarterTurns, null);
                graphics.dispose();
            }
            break;
            case 180: {
                rotated = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                AffineTransform quarterTurns = AffineTransform.getQuadrantRotateInstance(2, image.getWidth() / 2., image.getHeight() / 2.);
                Graphics2D graphics = (Graphics2D) rotated.getGraphics();
                graphics.drawImage(image, quarterTurns, null);
                graphics.dispose();
            }
            break;
            case 270: {
                rotated = new BufferedImage(image.getHeight(), image.getWidth(), BufferedImage.TYPE_BYTE_GRAY);
                AffineTransform quarterTurns = AffineTransform.getQuadrantRotateInstance(3, image.getWidth() / 2., image.getWidth() / 2.);
                Graphics2D graphics = (Graphics2D) rotated.getGraphics();
                graphics.drawImage(image, quarterTurns, null);
                graphics.dispose();
            }
            break;
            default:
                rotated = image;
                break;
        }
        image = rotated;

        // The mask box is in device pixels and is moved like the image; for 180 degrees on a 595
        // by 842 page at scale 1, a box at (10, 20) sized 100 by 50 moves to (485, 772).
        Rectangle2D bbox = transparencyGroup.getUserBounds();
        Matrix m2 = new Matrix(baseTransform);
        if (rotation == 90) {
            bbox.setRect(cropBox.getHeight() * m2.getScalingFactorY() - bbox.getY() - bbox.getHeight(),
                    bbox.getX(),
                    bbox.getWidth(),
                    bbox.getHeight());
        }
        if (rotation == 180) {
            bbox.setRect(cropBox.getWidth() * m2.getScalingFactorX() - bbox.getX() - bbox.getWidth(),
                    cropBox.getHeight() * m2.getScalingFactorY() - bbox.getY() - bbox.getHeight(),

                    bbox.getWidth(),
                    bbox.getHeight());

        }
        if (rotation == 270) {
            bbox.setRect(bbox.getY(),
                    cropBox.getWidth() * m2.getScalingFactorX() - bbox.getX() - bbox.getWidth(),
                    bbox.getWidth(),
                    bbox.getHeight());
        }
        // The transfer function is passed along unchanged for SoftMaskPaint to apply.
        return new SoftMaskPaint(paint, image, bbox, backdropColor, softMask.getTransferFunction());
    }

    /**
     * Both paints go through toPaint, so a pattern colour raises patternDepth while it is built,
     * and then through the state's soft mask, which may wrap it in a SoftMaskPaint.
     */
    private Paint strokePaint() throws IOException {
        return applySoftMask(
                toPaint(getGraphicsState().getStrokingColor()),
                getGraphicsState().getSoftMask()
        );
    }

    private Paint fillPaint() throws IOException {
        return applySoftMask(
                toPaint(getGraphicsState().getNonStrokingColor()),
                getGraphicsState().getSoftMask()
        );
    }

    /**
     * Creates the stroke from the current line width and dash pattern.
     *
     * @return the stroke in user units.
     */
    @SuppressWarnings({"UnnecessaryLocalVariable", "RedundantThrows"})
    private BasicStroke createStroke() {
        // Widths are converted by the base engine's transformWidth into the current transform's
        // scale and kept at least 0.25 so hairlines still show; a zero-width line gets 0.25.
        PDGraphicsState graphicsState = getGraphicsState();
        float lineWidth = transformWidth(graphicsState.getLineWidth());
        if (lineWidth < 0.25) {
            lineWidth = 0.250f;
        }

        // Each dash length is scaled the same way and kept at least 0.062; the phase is scaled and
        // truncated, e.g. phase 3 at scale 2 becomes 6. An empty array or any infinite or NaN
        // value gives a solid line.
        PDLineDashPattern dash = graphicsState.getLineDashPattern();
        final int phaseStart = dash.getPhase();
        float[] dashArray = dash.getDashArray();
        for (int i = 0; i < dashArray.length; i++) {
            float d = transformWidth(dashArray[i]);
            dashArray[i] = Math.max(d, 0.062f);
        }
        // empty dash array is illegal
        // avoid also infinite and NaN values
        float phase = (int) transformWidth(phaseStart);
        if (dashArray.length == 0 || Float.isInfinite(phase) || Float.isNaN(phase)) {
            dashArray = null;
        } else {
            for (int i = 0; i < dashArray.length; i++) {
                if (Float.isInfinite(dashArray[i]) || Float.isNaN(dashArray[i])) {
                    dashArray = null;
                    break;
                }
            }
        }
        // set stroke
        return new BasicStroke(lineWidth,
                graphicsState.getLineCap(),
                graphicsState.getLineJoin(),
                graphicsState.getMiterLimit(), dashArray, phase);
    }

    /**
     * A plain-colour stroke is recorded as a path; any other paint is recorded as a mask image.
     * Drawing follows when enabled, and the path is cleared either way.
     */
    @Override
    public void strokePath() throws IOException {
        graphics.setComposite(getGraphicsState().getStrokingJavaComposite());
        graphics.setPaint(strokePaint());
        graphics.setStroke(createStroke());

        applyClip();

        if (collecting && patternDepth == 0) {
            if (graphics.getPaint() instanceof Color) {
                emitPath(true /* viaStroke */);
            } else {
                // As in fillPath, a pattern or soft-masked paint is recorded as a mask image of
                // the stroked area (outline ∩ clip).
                Area clip = new Area(graphics.getStroke().createStrokedShape(linePath));
                clip.intersect(new Area(graphics.getClip()));
                Rectangle bounds = clip.getBounds();
                BufferedImage image = ShapeRenderer.renderArea(clip, bounds, graphics.getPaint(), pageWidth, pageHeight);
                if (image != null) {
                    PageContent.ImageElement element = new PageContent.ImageElement(image, ofdWriter.nextKey++, "png", ofdWriter.nextZIndex++);
                    element.mask = true;
                    // The image box is flipped to top-down before setImageBox, e.g. y 100 and
                    // height 20 on an 842-high page give 722.
                    bounds.y = pageHeight - bounds.y - bounds.height;
                    setImageBox(ofdPage, element, bounds);
                    ofdPage.images.add(element);
                }
            }
        }
        if (painting || patternDepth != 0) {
            graphics.draw(linePath);
        }
        linePath.reset();
    }

    /**
     * Fills linePath with the current non-stroking paint: plain colours are recorded as paths,
     * other paints as mask images of the path cut to the clip, and drawing follows when enabled.
     */
    @Override
    public void fillPath(int windingRule) throws IOException {
        graphics.setComposite(getGraphicsState().getNonStrokingJavaComposite());
        graphics.setPaint(fillPaint());

        applyClip();
        // Setting the winding rule before the Area and fills below lets even-odd paths keep their
        // holes.
        linePath.setWindingRule(windingRule);

        boolean noAntiAlias = false;
        if (painting || patternDepth != 0) {
            // disable anti-aliasing for simple four-point fills
            Rectangle2D rect = linePath.getBounds2D();
            PathIterator iter = linePath.getPathIterator(null);
            int count = 0;
            double[] segment = new double[6];
            int[] xPoints = new int[4];
            int[] yPoints = new int[4];
            // The scan accepts a moveTo followed by at most three lineTo points, skipping
            // closePath and quadratic segments; a second moveTo, a fifth point or a cubic curve
            // stops it early, leaving iter not done so the test below fails.
            scan:
            while (!iter.isDone()) {
                int type = iter.currentSegment(segment);
                switch (type) {
                    case PathIterator.SEG_MOVETO:
                        if (count != 0) {
                            break scan;
                        }
                        xPoints[count] = (int) Math.floor(segment[0]);
                        yPoints[count] = (int) Math.floor(segment[1]);
                        count++;
                        break;
                    case PathIterator.SEG_LINETO:
                        if (count >= 4) {
                            break scan;
                        }
                        xPoints[count] = (int) Math.floor(segment[0]);
                        yPoints[count] = (int) Math.floor(segment[1]);
                        count++;
                        break;
                    case PathIterator.SEG_CUBICTO:
                        break scan;
                    default:
                        break;
                }
                iter.next();
            }
            // After flooring, edges must alternate vertical and horizontal: (10.3, 5), (10.8, 20),
            // (50, 20), (50, 5) floors to x 10, 10, 50, 50 and y 5, 20, 20, 5, which passes. The
            // box must also be wider and taller than 1.
            noAntiAlias = iter.isDone() && count == 4 &&
                    ((xPoints[0] == xPoints[1] && yPoints[1] == yPoints[2] && xPoints[2] == xPoints[3] && yPoints[3] == yPoints[0]) ||
                            (yPoints[0] == yPoints[1] && xPoints[1] == xPoints[2] && yPoints[2] == yPoints[3] && xPoints[3] == xPoints[0])) &&
                    rect.getWidth() > 1 && rect.getHeight() > 1;
            if (noAntiAlias) {
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            }
        }

        if (!(graphics.getPaint() instanceof Color)) {
            // 此段代码处理带 Patten 的块区域，抹去路径坐标外的 PATTEN 部分
            Area clip = new Area(linePath);
            // The Area keeps linePath's winding rule, so even-odd holes stay out of the recorded
            // and drawn region.
            clip.intersect(new Area(graphics.getClip()));
            PDColor color = getGraphicsState().getNonStrokingColor();

            // A shading pattern with a bbox is cut further to that box, mapped through the initial
            // matrix joined with the pattern matrix, so nothing outside the shading's box is
            // recorded or drawn.
            if (color.getColorSpace() instanceof PDPattern) {
                PDPattern colorSpace = (PDPattern) color.getColorSpace();
                PDAbstractPattern pattern = colorSpace.getPattern(color);
                if (pattern instanceof PDShadingPattern) {
                    PDShadingPattern shadingPattern = (PDShadingPattern) pattern;
                    PDShading shading = shadingPattern.getShading();
                    PDRectangle bbox = shading.getBBox();
                    if (bbox != null) {
                        Matrix ctm = Matrix.concatenate(getInitialMatrix(), pattern.getMatrix());
                        clip.intersect(new Area(bbox.transform(ctm)));
                    }
                }
            }

            if (collecting && patternDepth == 0) {
                Rectangle bounds = clip.getBounds();
                BufferedImage image = ShapeRenderer.renderArea(clip, bounds, graphics.getPaint(), pageWidth, pageHeight);
                if (image != null) {
                    PageContent.ImageElement element = new PageContent.ImageElement(image, ofdWriter.nextKey++, "png", ofdWriter.nextZIndex++);
                    element.mask = true;
                    bounds.y = pageHeight - bounds.y - bounds.height;
                    setImageBox(ofdPage, element, bounds);

                    ofdPage.images.add(element);
                }
            }
            if (painting || patternDepth != 0) {
                // The clipped area is filled instead of the raw path, so nothing outside the clip
                // or shading box is painted.
                graphics.fill(clip);
            }
        } else {
            if (collecting && patternDepth == 0) {
                // emitPath rewrites linePath in place, so afterwards the path no longer holds the
                // coordinates it had on entry.
                emitPath(false /* viaStroke */);
            }
            if (painting || patternDepth != 0) {
                graphics.fill(linePath);
            }
        }

        linePath.reset();
        // Antialiasing was turned off only for the rectangle case, so only then are the normal
        // hints set again.
        if ((painting || patternDepth != 0) && noAntiAlias) {
            // revert antialias setting
            applyRenderingHints();
        }
    }

    /**
     * 此方法从 linePath 生成 OFD 文件里的 Paths 信息
     *
     * @param viaStroke 是画线的
     */
    private void emitPath(boolean viaStroke) {
        // linePath goes through FontPathTool.flipYCoords with pageHeight before its bounds are
        // read, while the clip bounds come from the context and have their y flipped by hand
        // below.
        FontPathTool.flipYCoords(linePath, pageHeight);

        Rectangle clip = graphics.getClipBounds(), bounds = linePath.getBounds();
        // 跳过空路径
        //noinspection StatementWithEmptyBody
        if (bounds.width == 0 && bounds.height == 0) {
        } else {
            // A path with no extent in either direction records nothing; a purely horizontal or
            // vertical line is widened to 1 so its bounds stay usable.
            if (bounds.width == 0) bounds.width = 1;
            if (bounds.height == 0) bounds.height = 1;

            AffineTransform transform = graphics.getTransform();
            double tx = transform.getTranslateX();
            double ty = transform.getTranslateY();

            //noinspection ConstantConditions
            bounds.x += tx;
            clip.x += tx;

            clip.y = pageHeight - clip.y - clip.height;

            boolean clipRequired = false;
            // A clip is written only when it differs from the whole page by 5 units or more on
            // some edge; a clip of 0, 0, 595, 842 on a 595 by 842 page needs none.
            clipRequired = Math.abs(clip.x) >= 5 || Math.abs(clip.y) >= 5 || Math.abs(clip.width - pageWidth) >= 5 || Math.abs(clip.height - pageHeight) >= 5;
            // Paths wholly outside the clip are dropped whether or not a clip would have been
            // written.
            if (!clip.intersects(bounds)) {
                return;
            }
            Rectangle clipper = null;
            if (clipRequired && !clip.contains(bounds)) { // PDF虽然是直接画图的，一般情况下不会溢出，这里需要处理一下
                clipper = clip.intersection(bounds);
            }
            // Recorded paths follow the page rotation; a page without rotation leaves
            // rotationTransform null.
            if (rotationTransform != null) {
                linePath.transform(rotationTransform);
            }
            // bounds.x already includes tx, so this moves the path by minus its original x and
            // minus bounds.y, putting its box corner at the origin; e.g. a path starting at x 72
            // moves to x 0.
            translateTransform.setToTranslation(-bounds.x + tx, -bounds.y);
            linePath.transform(translateTransform);

            float opacity = 1;
            // fillPath and strokePath call this only when the paint is a Color.
            Color color = (Color) graphics.getPaint();
            // Opacity comes from the composite chosen by fillPath or strokePath; other composite
            // types leave it at 1.
            Composite composite = graphics.getComposite();
            if (composite instanceof AlphaComposite) {
                opacity = ((AlphaComposite) composite).getAlpha();
            }
            PageContent.LinkArea shape = new PageContent.LinkArea();
            shape.key = ofdWriter.nextKey++;
            shape.level = ofdWriter.nextZIndex++;

            shape.setBounds(bounds);
            shape.opacity = opacity;

            // The angle comes from the context transform; the flip-and-pan transform maps unit x
            // to (1, 0) and gives 0, while a turn sending unit x to (0, 1) gives -90, stored as
            // 270.
            int degrees = (int) Math.toDegrees(-angleOf(transform));
            degrees = (degrees + 360) % 360;
            if (degrees != 0) {
                String v = "";
                // The formatted values are written as the path's angle matrix in shape.ctm.
                v += FileUtils2.formatNumber(Math.cos(Math.toRadians(degrees))) + " ";
                v += FileUtils2.formatNumber(Math.sin(Math.toRadians(degrees))) + " ";
                v += FileUtils2.formatNumber(-Math.sin(Math.toRadians(degrees))) + " ";
                v += FileUtils2.formatNumber(Math.cos(Math.toRadians(degrees))) + " ";
                v += FileUtils2.formatNumber(0.0) + " ";
                v += FileUtils2.formatNumber(0.0);
                shape.ctm = v;
            }

            // The stroke fields are written for fills too, from whatever stroke the context holds
            // at the time.
            BasicStroke stroke = (BasicStroke) graphics.getStroke();
            shape.lineWidth = Float.toString(stroke.getLineWidth());
            int lineJoin = stroke.getLineJoin();
            // Round and bevel joins are named; a miter join records only its limit, and any other
            // join leaves both unset.
            if (BasicStroke.JOIN_ROUND == lineJoin) {
                shape.join = "Round";
            } else if (BasicStroke.JOIN_BEVEL == lineJoin) {
                shape.join = "Bevel";
            } else if (BasicStroke.JOIN_MITER == lineJoin) {
                shape.miterLimit = Float.toString(stroke.getMiterLimit());
            }
            float[] dashes = stroke.getDashArray();
            if (dashes != null) {
                scratchBuilder.setLength(0);
                for (int i = 0; i < dashes.length; i++) {
                    if (i == dashes.length - 1) {
                        scratchBuilder.append(FileUtils2.formatNumber(dashes[i]));
                    } else {
                        scratchBuilder.append(FileUtils2.formatNumber(dashes[i])).append(' ');
                    }
                }
                shape.dashPattern = scratchBuilder.toString();
            }
            // Round and square caps are named; butt caps leave cap unset.
            int endCap = stroke.getEndCap();
            if (BasicStroke.CAP_ROUND == endCap) {
                shape.cap = "Round";
            } else if (BasicStroke.CAP_SQUARE == endCap) {
                shape.cap = "Square";
            }
            shape.dashOffset = stroke.getDashPhase();
            if (viaStroke) {
                shape.strokeColor = color.getRGB();
            } else {
                shape.fillColor = color.getRGB();
            }
            shape.pathData = FontPathTool.toPathData(linePath);
            // The box is written in millimetres with the 0.352778 factor: bounds 72, 100, 144, 36
            // become about 25.4, 35.28, 50.8 and 12.7.
            float scale = 0.352778F;
            float x = bounds.x * scale, y = bounds.y * scale, w = bounds.width * scale, h = bounds.height * scale;
            scratchBuilder.setLength(0);
            scratchBuilder.append(FileUtils2.formatNumber(x)).append(' ');
            scratchBuilder.append(FileUtils2.formatNumber(y)).append(' ');
            scratchBuilder.append(FileUtils2.formatNumber(w)).append(' ');
            scratchBuilder.append(FileUtils2.formatNumber(h));
            shape.boundary = scratchBuilder.toString();
            if (clipper != null) {
                shape.clips = buildClip(clipper, bounds);
            }

            // While ofdPage.dirty is true, paths go into the current block's lists, created when
            // first needed; otherwise into the page's lists. Fills are marked filled in both
            // places.
            if (ofdPage.dirty) {
                if (viaStroke) {
                    PageContent.TextBlock block = ofdPage.getCurrentBlock();
                    {
                        if (block.strokes == null) {
                            block.strokes = new ArrayList<>();
                        }
                        block.strokes.add(shape);
                    }
                } else {
                    PageContent.TextBlock block = ofdPage.getCurrentBlock();
                    {
                        if (block.fills == null) {
                            block.fills = new ArrayList<>();
                        }
                        block.fills.add(shape);
                    }
                    shape.filled = true;
                }
            } else {
                if (viaStroke) {
                    ofdPage.strokes.add(shape);
                } else {
                    ofdPage.fills.add(shape);
                    shape.filled = true;
                }
            }
        }
    }

    /**
     * Builds one clip with one filled, unstroked area whose path is the clip rectangle relative to
     * bounds, in millimetres. Clip 80, 100, 40, 20 against bounds at 72, 95 gives corners near
     * 2.822, 1.764 and 16.933, 8.819, written as M, three L commands and a final C.
     */
    private CTGraphicUnit.Clips buildClip(Rectangle clip, Rectangle bounds) {
        CTGraphicUnit.Clips clips;
        CTClip ctclip;
        CTClip.Area area;
        CTPath path;
        clips = new CTGraphicUnit.Clips();
        ctclip = new CTClip();
        clips.getClip().add(ctclip);
        area = new CTClip.Area();
        ctclip.getArea().add(area);
        path = new CTPath();
        area.setPath(path);
        //noinspection SpellCheckingInspection
        path.setStroke(false);
        path.setFill(true);
        scratchBuilder.setLength(0);
        String x = FileUtils2.formatNumber((clip.x - bounds.x) * 0.352778f);
        String y = FileUtils2.formatNumber((clip.y - bounds.y) * 0.352778f);
        String x1 = FileUtils2.formatNumber((clip.x - bounds.x + clip.width) * 0.352778f);
        String y1 = FileUtils2.formatNumber((clip.y - bounds.y + clip.height) * 0.352778f);
        scratchBuilder.append("M ").append(x).append(' ').append(y);
        scratchBuilder.append(" L ").append(x1).append(' ').append(y);
        scratchBuilder.append(" L ").append(x1).append(' ').append(y1);
        scratchBuilder.append(" L ").append(x).append(' ').append(y1);
        scratchBuilder.append(" C");
        path.setAbbreviatedData(scratchBuilder.toString());
        return clips;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillAndStrokePath(int windingRule) throws IOException {
        // 拆分为填充和画线两步
        GeneralPath path = (GeneralPath) linePath.clone();

        // fillPath resets linePath and, when recording a plain colour, emitPath rewrites it, so
        // the copy taken before the fill is what strokePath receives.
        fillPath(windingRule);
        // restore path
        linePath = path;
        strokePath();
    }

    @Override
    public void clip(int windingRule) {
        // the clipping path will not be updated until the succeeding painting operator is called
        clipWindingRule = windingRule;
    }

    @Override
    public void moveTo(float x, float y) {
        linePath.moveTo(x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        linePath.lineTo(x, y);
    }

    @Override
    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        linePath.curveTo(x1, y1, x2, y2, x3, y3);
    }

    /**
     * GeneralPath returns null when no moveTo has been added yet.
     */
    @Override
    public Point2D getCurrentPoint() {
        return linePath.getCurrentPoint();
    }

    @Override
    public void closePath() {
        linePath.closePath();
    }

    @Override
    public void endPath() {
        // A pending clip takes effect here with its own winding rule: the state's clip is
        // intersected with the path, lastClip is cleared so the next paint pushes it, and the
        // pending rule is reset before the path is cleared.
        if (clipWindingRule != -1) {
            linePath.setWindingRule(clipWindingRule);
            getGraphicsState().intersectClippingPath(linePath);
            lastClip = null;
            clipWindingRule = -1;
        }
        linePath.reset();
    }

    /**
     * Places an image on the unit square mapped by the CTM. Stencil masks with a pattern fill are
     * composited by hand and only drawn; other stencils are coloured with the fill paint, and all
     * non-pattern images go through drawImageData.
     */
    @Override
    public void drawImage(PDImage pdImage) throws IOException {
        String ext = pdImage.getSuffix();

        Matrix m = getGraphicsState().getCurrentTransformationMatrix();
        AffineTransform at = m.createAffineTransform();

        // no interpolation when the image is upscaled or is a stencil
        if ((painting || patternDepth != 0) && !pdImage.getInterpolate() &&
                ((pdImage.getWidth() < Math.round(at.getScaleX()) ||
                        pdImage.getHeight() < Math.round(at.getScaleY())) || pdImage.isStencil())) {
            // Nearest neighbour keeps upscaled and stencil images sharp, e.g. a 100-pixel-wide
            // image placed 300 units wide; the hint is reset at the end for every image that does
            // not ask for interpolation.
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        }

        if (pdImage.isStencil()) {
            // The pattern is painted over the image's bounding box, the mask is drawn into a
            // matching RGB image, and paint pixels whose mask value is 255 are made transparent.
            if (getGraphicsState().getNonStrokingColor().getColorSpace() instanceof PDPattern) {
                Paint paint = fillPaint();
                // fill area
                Rectangle2D unitRect = new Rectangle2D.Float(0, 0, 1, 1);
                Rectangle2D bounds = at.createTransformedShape(unitRect).getBounds2D();
                BufferedImage renderedPaint = new BufferedImage(
                        (int) Math.ceil(bounds.getWidth()), (int) Math.ceil(bounds.getHeight()),
                        BufferedImage.TYPE_INT_ARGB);
                Graphics2D pGraphics = (Graphics2D) renderedPaint.getGraphics();
                pGraphics.translate(-bounds.getMinX(), -bounds.getMinY());
                pGraphics.setPaint(paint);
                pGraphics.fill(bounds);
                pGraphics.dispose();
                BufferedImage mask = pdImage.getImage();
                BufferedImage renderedMask = new BufferedImage(
                        (int) Math.ceil(bounds.getWidth()), (int) Math.ceil(bounds.getHeight()),
                        BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = (Graphics2D) renderedMask.getGraphics();
                g2.translate(-bounds.getMinX(), -bounds.getMinY());
                AffineTransform imageTransform = new AffineTransform(at);
                // Scaling by 1/w and -1/h after shifting by -h puts the top pixel row at unit y 1:
                // in a 100 by 50 mask, pixel (0, 0) goes to (0, 1) and (100, 50) to (1, 0).
                imageTransform.scale(1.0 / mask.getWidth(), -1.0 / mask.getHeight());
                imageTransform.translate(0, -mask.getHeight());
                g2.drawImage(mask, imageTransform, null);
                g2.dispose();
                int[] transparent = new int[4];
                int[] alpha = null;
                WritableRaster raster = renderedPaint.getRaster();
                WritableRaster termRaster = renderedMask.getRaster();
                int h = renderedMask.getRaster().getHeight();
                int w = renderedMask.getRaster().getWidth();
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // Only the first band of the RGB mask is read; a value of 255 clears the
                        // matching paint pixel to transparent black.
                        alpha = termRaster.getPixel(x, y, alpha);
                        if (alpha[0] == 255) {
                            raster.setPixel(x, y, transparent);
                        }
                    }
                }
                // This branch draws only; nothing is recorded for a stencil mask filled with a
                // pattern.
                applyClip();
                graphics.setComposite(getGraphicsState().getNonStrokingJavaComposite());
                if (painting || patternDepth != 0) {
                    graphics.drawImage(renderedPaint,
                            AffineTransform.getTranslateInstance(bounds.getMinX(), bounds.getMinY()),
                            null);
                }
            } else {
                BufferedImage image = pdImage.getStencilImage(fillPaint());
                drawImageData(image, at, ext);
            }
        } else {
            BufferedImage image = pdImage.getImage();
            drawImageData(image, at, ext);
        }

        if ((painting || patternDepth != 0) && !pdImage.getInterpolate()) {
            // revert the scaling hint
            applyRenderingHints();
        }
    }

    /**
     * Draws or records a decoded image placed by at. With a soft mask the image becomes a texture
     * that fills the placement and nothing is recorded; otherwise a transfer function is applied
     * first, then the image is recorded and drawn as enabled.
     */
    private void drawImageData(BufferedImage image, AffineTransform at, String extension) throws IOException {
        graphics.setComposite(getGraphicsState().getNonStrokingJavaComposite());
        applyClip();
        PDSoftMask softMask = getGraphicsState().getSoftMask();
        if (softMask != null) {
            AffineTransform imageTransform = new AffineTransform(at);
            imageTransform.scale(1, -1);
            imageTransform.translate(0, -1);
            // The texture is anchored at the flipped transform's translation, with its scale as
            // the tile size, so one tile covers the placement.
            Paint awtPaint = new TexturePaint(image, new Rectangle2D.Double(imageTransform.getTranslateX(),
                    imageTransform.getTranslateY(), imageTransform.getScaleX(), imageTransform.getScaleY()));
            awtPaint = applySoftMask(awtPaint, softMask);
            graphics.setPaint(awtPaint);

            // Fill the mask bounds with the Paint
            Rectangle2D unitRect = new Rectangle2D.Float(0, 0, 1, 1);
            if (painting || patternDepth != 0) {
                graphics.fill(at.createTransformedShape(unitRect));
            }
            return;
        }
        COSBase transfer = getGraphicsState().getTransfer();
        // Only array or dictionary transfer values are applied; any other value leaves the image
        // unchanged.
        if (transfer instanceof COSArray || transfer instanceof COSDictionary) {
            image = applyTransfer(image, transfer);
        }
        if (collecting && patternDepth == 0) {
            emitImage(at, image, extension);
        }
        if (painting || patternDepth != 0) {
            // 理论上此处的坐标为 0,0,1,1 这样的像素坐标位置，转换为页面像素
            int width = image.getWidth(null);
            int height = image.getHeight(null);

            // 此变换决定了图像的翻转问题
            AffineTransform af = new AffineTransform(at);
            // The same flip as the stencil path maps pixel rows top-down into the unit square
            // before the CTM places it.
            af.scale(1.0 / width, -1.0 / height);

            af.translate(0, -height);

            // 修正回 image 坐标
            graphics.drawImage(image, af, null);
        }
    }

    /**
     * Angle in radians of the transformed unit x vector; the origin is transformed too, so
     * translation cancels and a quarter turn gives pi/2.
     */
    private static float angleOf(AffineTransform transform) {
        Point2D origin = new Point(), unitX = new Point(1, 0);
        Point2D p0 = transform.transform(origin, null), p1 = transform.transform(unitX, null);
        float dx = ((float) (p1.getX() - p0.getX()));
        float dy = ((float) (p1.getY() - p0.getY()));
        return ((float) Math.atan2(dy, dx));
    }

    /**
     * Records an image with a millimetre boundary from the placed unit square, flipped to
     * top-down, and a ctm built from the CTM scaled to millimetres. The ctm translation is picked
     * by the quadrant of the angle.
     */
    private void emitImage(AffineTransform transform, BufferedImage image, String extension) {
        int degrees = (int) Math.toDegrees(-angleOf(transform));
        degrees = (degrees + 360) % 360;
        PageContent.ImageElement element = new PageContent.ImageElement(image, ofdWriter.nextKey++, extension, ofdWriter.nextZIndex++);
        Rectangle2D unitRect = new Rectangle2D.Float(0, 0, 1, 1);
        Rectangle2D bounds = transform.createTransformedShape(unitRect).getBounds2D();
        float x0 = (float) bounds.getX(), y0;
        float width = (float) bounds.getWidth();
        float height = (float) bounds.getHeight();

        // The flip uses the placed height: a square placed at y 200 and 150 high on an 842-high
        // page gives y0 492, written as about 173.57 mm.
        y0 = pageHeight - height - (float) bounds.getY();
        element.boundary = FileUtils2.formatNumber(0.352778f * x0) + " " + FileUtils2.formatNumber(0.352778f * y0) + " "
                + FileUtils2.formatNumber(0.352778f * width) + " " + FileUtils2.formatNumber(0.352778f * height);

        AffineTransform m = new AffineTransform(transform);
        m.scale(0.352778f, 0.352778f); // 转化成毫米

        float m0, m1, m2, m3;
        // The linear part keeps its scales and negates both shears; a plain 300 by 150 placement
        // gives about 105.83, 0, 0, 52.92.
        m0 = (float) m.getScaleX();
        m1 = -(float) m.getShearY();
        m2 = -(float) m.getShearX();
        m3 = (float) m.getScaleY();

        float m4, m5;
        // Angles 0 to 90 shift by minus m2, 91 to 180 by the width and minus m3, 181 to 270 by
        // minus m0 and the height, and the rest by minus m1; at 0 degrees with no shear both
        // shifts are 0.
        if (degrees >= 0 && degrees <= 90) {
            m4 = -m2;
            m5 = 0;
        } else if (degrees > 90 && degrees <= 180) {
            m4 = 0.352778f * width;
            m5 = -m3;
        } else if (degrees > 180 && degrees <= 270) {
            m4 = -m0;
            m5 = 0.352778f * height;
        } else {
            m4 = 0;
            m5 = -m1;
        }

        element.ctm = FileUtils2.formatNumber(m0) + " " + FileUtils2.formatNumber(m1) + " " + FileUtils2.formatNumber(m2) + " " + FileUtils2.formatNumber(m3) + " " + FileUtils2.formatNumber(m4) + " " + FileUtils2.formatNumber(m5);

        // While ofdPage.dirty is true the image goes into the current block, whose list is created
        // when first needed; otherwise into the page's images.
        if (ofdPage.dirty) {
            PageContent.TextBlock block = ofdPage.getCurrentBlock();
            {
                if (block.images == null) {
                    block.images = new ArrayList<>();
                }
                block.images.add(element);
            }
        } else {
            ofdPage.images.add(element);
        }
    }

    /**
     * Writes the frame as the image boundary and a ctm that scales the unit image to the frame,
     * both in millimetres: frame 72, 130, 12, 12 gives about 25.4, 45.86, 4.233, 4.233 and ctm
     * 4.233 0 0 4.233 0 0.
     */
    public static void setImageBox(PageContent.PageData wpage, PageContent.ImageElement image, Rectangle frame) {
        StringBuilder builder = new StringBuilder();
        { // box
            builder.setLength(0);
            builder.append(FileUtils2.formatNumber(frame.x * 0.352778f)).append(" ");
            builder.append(FileUtils2.formatNumber(frame.y * 0.352778f)).append(" ");
            builder.append(FileUtils2.formatNumber(frame.width * 0.352778f)).append(" ");
            builder.append(FileUtils2.formatNumber(frame.height * 0.352778f));
            image.boundary = builder.toString();

            // 此时并未包含旋转角度
            builder.setLength(0);
            builder.append(FileUtils2.formatNumber(frame.width * 0.352778f)).append(" 0 0 ");
            builder.append(FileUtils2.formatNumber(frame.height * 0.352778f));
            builder.append(" 0 0");
            image.ctm = builder.toString();
        }
    }

    /**
     * Runs every pixel's red, green and blue through PDF functions and keeps alpha. The copy is
     * ARGB when the source has alpha and RGB otherwise.
     */
    private static BufferedImage applyTransfer(BufferedImage image, COSBase transfer) throws IOException {
        BufferedImage bim2 = new BufferedImage(image.getWidth(),
                image.getHeight(),
                image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB :
                        BufferedImage.TYPE_INT_RGB);

        PDFunction rf, gf, bf;
        Integer[] rmap, gmap, bmap;
        // An array gives one function per channel with its own 256-entry cache; a single function
        // serves all three channels and shares one cache.
        if (transfer instanceof COSArray) {
            COSArray ar = (COSArray) transfer;
            rf = PDFunction.create(ar.getObject(0));
            gf = PDFunction.create(ar.getObject(1));
            bf = PDFunction.create(ar.getObject(2));
            rmap = new Integer[256];
            gmap = new Integer[256];
            bmap = new Integer[256];
        } else {
            rf = PDFunction.create(transfer);
            gf = rf;
            bf = rf;
            rmap = new Integer[256];
            gmap = rmap;
            bmap = rmap;
        }
        float[] input = new float[1];
        float[] rgb;
        for (int x = 0; x < image.getWidth(); ++x) {
            for (int y = 0; y < image.getHeight(); ++y) {
                int rgbPixel = image.getRGB(x, y);
                int alpha = rgbPixel & 0xFF000000;
                int r = (rgbPixel >> 16) & 0xFF;
                int g = (rgbPixel >> 8) & 0xFF;
                int b = rgbPixel & 0xFF;
                int ri, gi, bi;
                // Each channel value is evaluated at most once per cache: value/255 goes into the
                // function and the result times 255 is truncated, so a function halving its input
                // maps 255 to 1.0, then 0.5, then 127.
                if (rmap[r] != null) {
                    ri = rmap[r];
                } else {
                    input[0] = (r & 0xFF) / 255f;
                    rgb = rf.eval(input);
                    ri = (int) (rgb[0] * 255);
                    rmap[r] = ri;
                }
                if (gmap[g] != null) {
                    gi = gmap[g];
                } else {
                    input[0] = (g & 0xFF) / 255f;
                    rgb = gf.eval(input);
                    gi = (int) (rgb[0] * 255);
                    gmap[g] = gi;
                }
                if (bmap[b] != null) {
                    bi = bmap[b];
                } else {
                    input[0] = (b & 0xFF) / 255f;
                    rgb = bf.eval(input);
                    bi = (int) (rgb[0] * 255);
                    bmap[b] = bi;
                }
                bim2.setRGB(x, y, alpha | (ri << 16) | (gi << 8) | bi);
            }
        }
        return bim2;
    }

    @Override
    public void shadingFill(COSName shadingName) throws IOException {
        PDShading shading = getResources().getShading(shadingName);
        if (shading == null) {
            log.error("shading " + shadingName + " does not exist in resources dictionary");
            return;
        }

        Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
        Paint paint = shading.toPaint(ctm);
        paint = applySoftMask(paint, getGraphicsState().getSoftMask());
        graphics.setComposite(getGraphicsState().getNonStrokingJavaComposite());
        graphics.setPaint(paint);
        // The context's clip is removed because the fill below cuts the area to the clip itself;
        // lastClip is cleared so the next applyClip sets the clip again.
        graphics.setClip(null);
        lastClip = null;

        PDRectangle bbox = shading.getBBox();
        if (bbox != null) {
            Area clip = new Area(bbox.transform(ctm));
            // Recording happens before the cut to the clip, so the recorded image covers the whole
            // transformed bbox.
            if (collecting && patternDepth == 0) {
                Rectangle bounds = clip.getBounds();
                BufferedImage image = ShapeRenderer.renderArea(clip, bounds, graphics.getPaint(), pageWidth, pageHeight);
                if (image != null) {
                    PageContent.ImageElement element = new PageContent.ImageElement(image, ofdWriter.nextKey++, "png", ofdWriter.nextZIndex++);
                    element.mask = true;
                    bounds.y = pageHeight - bounds.y - bounds.height;
                    setImageBox(ofdPage, element, bounds);

                    ofdPage.images.add(element);
                }
            }
            clip.intersect(getGraphicsState().getCurrentClippingPath());
            if (painting || patternDepth != 0) {
                graphics.fill(clip);
            }
        } else if (painting || patternDepth != 0) {
            // Without a bbox the shading fills the whole current clip, and nothing is recorded.
            graphics.fill(getGraphicsState().getCurrentClippingPath());
        }
    }

    /**
     * Skips annotations hidden for the device or marked hidden, opens a block on ofdPage, and lets
     * the base engine show the appearance. Links and ink without an appearance are handled here;
     * dirty is cleared in finally even if processing throws.
     */
    @Override
    public void showAnnotation(PDAnnotation annotation) throws IOException {
        lastClip = null;

        // BufferedImage contexts report an image-buffer device, so the printer and screen checks
        // below never skip anything while collecting on the scratch context.
        int deviceType = graphics.getDeviceConfiguration().getDevice().getType();
        if (deviceType == GraphicsDevice.TYPE_PRINTER && !annotation.isPrinted()) {
            return;
        }
        if (deviceType == GraphicsDevice.TYPE_RASTER_SCREEN && annotation.isNoView()) {
            return;
        }

        if (annotation.isHidden()) {
            return;
        }
        ofdPage.startBlock(annotation.getSubtype());
        try {
            super.showAnnotation(annotation);
            PDAppearanceDictionary appearanceDictionary = annotation.getAppearance();
            // Without an appearance, a link with an action is recorded when collecting, and a
            // border with non-zero width and a colour with components is drawn or recorded.
            if (appearanceDictionary == null) {
                if (annotation instanceof PDAnnotationLink) {
                    final PDAnnotationLink link = (PDAnnotationLink) annotation;
                    PDAction action = link.getAction();
                    if (collecting && action != null) {
                        ofdPage.annotations.add(link);
                    }
                    // PDF.Page.Link 转成 OFD.Path(Stroke)
                    BorderStyle border = readBorder(link, link.getBorderStyle());
                    if (border.borderWidth != 0 && border.borderColor.getComponents().length != 0) {
                        PDRectangle r = link.getRectangle();

                        Stroke oldStroke = graphics.getStroke();
                        graphics.setPaint(toPaint(border.borderColor));
                        BasicStroke stroke = new BasicStroke(border.borderWidth, BasicStroke.CAP_BUTT,
                                BasicStroke.JOIN_MITER, 10, border.dashArray, 0);
                        graphics.setStroke(stroke);
                        graphics.setClip(null);
                        // Underlined borders are only drawn when painting and never recorded.
                        if (border.underlined) {
                            if (painting) {
                                graphics.drawLine((int) r.getLowerLeftX(), (int) r.getLowerLeftY(),
                                        (int) (r.getLowerLeftX() + r.getWidth()),
                                        (int) r.getLowerLeftY());

                            }
                        } else {
                            if (collecting) {
                                // The box is placed top-down from the context transform: with tx 0
                                // and ty 842, a link at 72, 700 sized 100 by 20 gives x 72 and y
                                // 122.
                                AffineTransform transform = graphics.getTransform();
                                int tx = (int) transform.getTranslateX();
                                int ty = (int) transform.getTranslateY();

                                // 绘制边框
                                int x1 = (tx + (int) r.getLowerLeftX());
                                int x2 = (int) r.getWidth();
                                int y2 = (int) r.getHeight();
                                int y1 = (ty - (int) r.getLowerLeftY()) - y2;
                                Rectangle rect = new Rectangle(x1, y1, x2, y2);

                                float opacity = 1;
                                Color color = (Color) graphics.getPaint();
                                Composite composite = graphics.getComposite();
                                if (composite instanceof AlphaComposite) {
                                    opacity = ((AlphaComposite) composite).getAlpha();
                                }
                                PageContent.LinkArea shape = new PageContent.LinkArea();
                                shape.key = ofdWriter.nextKey++;
                                shape.level = ofdWriter.nextZIndex++;

                                shape.setBounds(rect);
                                shape.opacity = opacity;
                                shape.strokeColor = color.getRGB();

                                float scale = 0.352778F;
                                float x = rect.x * scale, y = rect.y * scale, w = rect.width * scale, h = rect.height * scale;
                                {
                                    scratchBuilder.setLength(0);
                                    scratchBuilder.append("M 0 0 ");
                                    // The outline is relative to the box corner, and its w and h
                                    // are appended with Float.toString rather than formatNumber.
                                    scratchBuilder.append("L ").append(w).append(" 0 ");
                                    scratchBuilder.append("L ").append(w).append(" ").append(h).append(" ");
                                    scratchBuilder.append("L 0 ").append(h).append(" ");
                                    scratchBuilder.append("C");
                                    //noinspection SpellCheckingInspection
                                    shape.pathData = scratchBuilder.toString();

                                    scratchBuilder.setLength(0);
                                    scratchBuilder.append(FileUtils2.formatNumber(x)).append(' ');
                                    scratchBuilder.append(FileUtils2.formatNumber(y)).append(' ');
                                    scratchBuilder.append(FileUtils2.formatNumber(w)).append(' ');
                                    scratchBuilder.append(FileUtils2.formatNumber(h));
                                    shape.boundary = scratchBuilder.toString();
                                }
                                ofdPage.strokes.add(shape);
                            }
                            if (painting) {
                                graphics.drawRect((int) r.getLowerLeftX(), (int) r.getLowerLeftY(),
                                        (int) r.getWidth(), (int) r.getHeight());
                            }
                        }
                        graphics.setStroke(oldStroke);
                    }
                }
                //  PDF.Page.Ink --> OFD.Path(Stroke)
                if (annotation instanceof PDAnnotationMarkup) {
                    if (annotation.getSubtype().equals("Ink")) {
                        drawInkAnnotation((PDAnnotationMarkup) annotation);
                    }
                }
            }
        } finally {
            // Clearing dirty sends later paths, images and lines back to the page lists instead of
            // the annotation's block.
            ofdPage.dirty = false;
        }
    }

    /**
     * Border values read by readBorder; a null dashArray means a solid line, and a borderWidth of
     * 0 makes callers draw nothing.
     */
    static final class BorderStyle {
        private float[] dashArray = null;
        private boolean underlined = false;
        private float borderWidth = 0;
        private PDColor borderColor;

        private BorderStyle() {
        }
    }

    /**
     * Reads width, dashes and underline from the annotation's border style dictionary when
     * present, otherwise from its Border array, and its colour, defaulting to black in DeviceGray.
     */
    private static BorderStyle readBorder(PDAnnotation annotation, PDBorderStyleDictionary borderStyle) {
        BorderStyle border = new BorderStyle();

        // border style
        COSArray borderCharacteristics = annotation.getBorder();
        // Without a style dictionary, entry 2 of the Border array is the width, and a fourth entry
        // that is an array gives the dashes; a dictionary, when present, supplies both and can
        // mark the border underlined.
        if (borderStyle == null) {
            if (borderCharacteristics.getObject(2) instanceof COSNumber) {
                border.borderWidth = ((COSNumber) borderCharacteristics.getObject(2)).floatValue();
            }
            if (borderCharacteristics.size() > 3) {
                COSBase base = borderCharacteristics.getObject(3);
                if (base instanceof COSArray) {
                    COSArray dash = (COSArray) base;
                    border.dashArray = dash.toFloatArray();
                }
            }
        } else {
            border.borderWidth = borderStyle.getWidth();
            if (borderStyle.getStyle().equals(PDBorderStyleDictionary.STYLE_DASHED)) {
                border.dashArray = borderStyle.getDashStyle().getDashArray();
            }
            if (borderStyle.getStyle().equals(PDBorderStyleDictionary.STYLE_UNDERLINE)) {
                border.underlined = true;
            }
        }

        border.borderColor = annotation.getColor();
        // default to black
        if (border.borderColor == null) {
            border.borderColor = new PDColor(new float[]{0}, PDDeviceGray.INSTANCE);
        }

        // ignore a dash array that is all zeros
        if (border.dashArray != null) {
            // BasicStroke rejects a dash array whose lengths are all zero, so such an array
            // becomes a solid line.
            boolean allZero = true;
            for (float f : border.dashArray) {
                if (f != 0) {
                    allZero = false;
                    break;
                }
            }
            if (allZero) {
                border.dashArray = null;
            }
        }
        return border;
    }

    /**
     * Draws each InkList entry as a polyline with the annotation's border stroke, only when
     * painting and only when the border has a width and colour; nothing is recorded.
     */
    private void drawInkAnnotation(PDAnnotationMarkup inkAnnotation) throws IOException {
        if (!painting) {
            return;
        }

        if (!inkAnnotation.getCOSObject().containsKey(COSName.INKLIST)) {
            return;
        }
        COSBase base = inkAnnotation.getCOSObject().
                getDictionaryObject(COSName.INKLIST);
        if (!(base instanceof COSArray)) {
            return;
        }
        COSArray inkList = (COSArray) base;

        BorderStyle border = readBorder(inkAnnotation, inkAnnotation.getBorderStyle());
        if (border.borderWidth == 0 || border.borderColor.getComponents().length == 0) {
            return;
        }
        graphics.setPaint(toPaint(border.borderColor));
        Stroke oldStroke = graphics.getStroke();
        BasicStroke stroke = new BasicStroke(border.borderWidth, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 10, border.dashArray, 0);
        graphics.setStroke(stroke);
        graphics.setClip(null);

        for (COSBase baseElement : inkList.toList()) {
            if (baseElement instanceof COSArray) {
                COSArray pointsArray = (COSArray) baseElement;
                // Points are x, y pairs, so an odd trailing value is ignored and a pair with a
                // non-number is skipped: [10 20 30 40 50] draws two points.
                int nPoints = pointsArray.size() / 2;

                GeneralPath path = new GeneralPath();
                for (int j = 0; j < nPoints; ++j) {
                    COSBase bx = pointsArray.getObject(j * 2);
                    COSBase by = pointsArray.getObject(j * 2 + 1);
                    if (!(bx instanceof COSNumber) || !(by instanceof COSNumber)) {
                        continue;
                    }
                    float px = ((COSNumber) bx).floatValue();
                    float py = ((COSNumber) by).floatValue();
                    if (j == 0) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                }
                graphics.draw(path);
            }
        }
        graphics.setStroke(oldStroke);
    }

    @Override
    public void showTransparencyGroup(PDTransparencyGroup form) throws IOException {
        TransparencyGroup group = new TransparencyGroup(form, false, getGraphicsState().getCurrentTransformationMatrix(), null);
        BufferedImage image = group.getImage();
        if (image == null) {
            return; // no image to draw (= transparent)
        }

        // draw the image
        graphics.setComposite(getGraphicsState().getNonStrokingJavaComposite());
        applyClip();

        PDRectangle bbox = group.getClipBox();

        AffineTransform prev = graphics.getTransform();

        // 算准图片的位置
        Matrix m2 = new Matrix(baseTransform);
        // Only the scale of baseTransform is kept; the context is rebuilt from its translation
        // plus the page rotation.
        float xScale = Math.abs(m2.getScalingFactorX());
        float yScale = Math.abs(m2.getScalingFactorY());
        graphics.setTransform(AffineTransform.getTranslateInstance(baseTransform.getTranslateX(), baseTransform.getTranslateY()));
        graphics.rotate(Math.toRadians(rotation));

        // The offset runs from the crop box's left and top edges: with crop 0, 0, 595, 842 and a
        // clip box at x 100 whose top is at 700, x is 100 and y 142, or 200 and 284 at scale 2.
        float x = bbox.getLowerLeftX() - cropBox.getLowerLeftX();
        float y = (cropBox.getUpperRightY() - bbox.getUpperRightY());

        graphics.translate(x * xScale, y * yScale);

        // Inside tiling patterns the group image is flipped back because the tile context is
        // already y-up.
        if (flipTransparency) {
            // flip the image back on the y-axis
            graphics.translate(0, image.getHeight());
            graphics.scale(1, -1);
        }

        PDSoftMask softMask = getGraphicsState().getSoftMask();
        // The masked fill happens whether collecting or painting, and nothing is recorded in this
        // branch.
        if (softMask != null) {
            Paint awtPaint = new TexturePaint(image, new Rectangle2D.Float(0, 0, image.getWidth(), image.getHeight()));
            awtPaint = applySoftMask(awtPaint, softMask);
            graphics.setPaint(awtPaint);
            graphics.fill(new Rectangle2D.Float(0, 0, bbox.getWidth() * xScale, bbox.getHeight() * yScale));
        } else {
            if (collecting && patternDepth == 0) {
                AffineTransform transform = graphics.getTransform();
                emitImage(transform, image, "png");
            }
            if (painting || patternDepth != 0) {
                graphics.drawImage(image, null, null);
            }
        }

        // restore previous state
        graphics.setTransform(prev);
    }

    /**
     * Renders a form into an offscreen image sized to its box cut to the current clip, at the base
     * transform's scale. It redirects the engine's shared fields to that image and raises
     * patternDepth so operators draw there and record nothing.
     */
    final class TransparencyGroup {
        private final BufferedImage image;
        private final PDRectangle clipBox;

        // origin in device space
        private final int originX;
        private final int originY;

        // size in device space, scaled by the baseTransform
        private final int pixelWidth;
        private final int pixelHeight;

        /**
         * An empty overlap of clip and box leaves a null image and zero size, which every caller
         * treats as nothing to draw.
         */
        private TransparencyGroup(PDTransparencyGroup form, boolean isSoftMask,
                                  Matrix ctm, PDColor backdropColor) throws IOException {
            Graphics2D g2dOriginal = graphics;
            Area lastClipOriginal = lastClip;
            Matrix transform = Matrix.concatenate(ctm, form.getMatrix());
            GeneralPath transformedPath = form.getBBox().transform(transform);

            // intersect the current clip with the transformed bbox
            Area groupArea = (Area) (getGraphicsState().getCurrentClippingPath().clone());
            groupArea.intersect(new Area(transformedPath));
            Rectangle2D clipRect = groupArea.getBounds2D();
            if (clipRect.isEmpty()) {
                image = null;
                clipBox = null;
                originX = 0;
                originY = 0;
                pixelWidth = 0;
                pixelHeight = 0;
                return;
            }

            clipBox = new PDRectangle((float) clipRect.getX(), (float) clipRect.getY(),
                    (float) clipRect.getWidth(), (float) clipRect.getHeight());

            // Only the absolute scale of baseTransform sizes the image; at scale 2 a 100 by 50
            // area becomes 200 by 100 pixels.
            Matrix m2 = new Matrix(baseTransform);
            AffineTransform scaleTransform = AffineTransform.getScaleInstance(Math.abs(m2.getScalingFactorX()), Math.abs(m2.getScalingFactorY()));

            Rectangle2D bounds = scaleTransform.createTransformedShape(groupArea.getBounds2D()).getBounds2D();

            // Flooring both ends and adding 1 always covers partial pixels: minX 10.4 and maxX
            // 20.2 give origin 10 and width 11.
            originX = (int) Math.floor(bounds.getMinX());
            originY = (int) Math.floor(bounds.getMinY());
            int endX = (int) Math.floor(bounds.getMaxX()) + 1;
            int endY = (int) Math.floor(bounds.getMaxY()) + 1;
            pixelWidth = endX - originX;
            pixelHeight = endY - originY;

            // Grey groups use an interleaved two-byte raster with grey and alpha bands, two bytes
            // per pixel; all others use ARGB.
            if (isGrayColorSpace(form.getGroup().getColorSpace())) {
                int[] bandOffsets = new int[]{1, 0};
                ComponentColorModel colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                        true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
                DataBufferByte buffer = new DataBufferByte(new byte[pixelWidth * pixelHeight * 2], pixelWidth * pixelHeight * 2);
                WritableRaster raster = Raster.createInterleavedRaster(buffer, pixelWidth, pixelHeight, pixelWidth * 2, 2, bandOffsets, new Point(0, 0));
                image = new BufferedImage(colorModel, raster, false, null);
            } else {
                image = new BufferedImage(pixelWidth, pixelHeight, BufferedImage.TYPE_INT_ARGB);
            }

            Graphics2D imageGraphics = image.createGraphics();
            // A soft mask backdrop fills the image first, so areas the group leaves untouched keep
            // the backdrop colour.
            if (isSoftMask && backdropColor != null) {
                imageGraphics.setBackground(new Color(backdropColor.toRGB()));
                imageGraphics.clearRect(0, 0, pixelWidth, pixelHeight);
            }

            // flip y-axis
            imageGraphics.translate(0, image.getHeight());
            imageGraphics.scale(1, -1);

            boolean oldFlipTG = flipTransparency;
            flipTransparency = false;
            imageGraphics.transform(scaleTransform);
            // we have our BI, so let's prepare the objects and parameters for a nested renderer
            AffineTransform xformOriginal = baseTransform;
            // Inside the group the base transform is pure scale and the crop box is the group's
            // area in user units, so nested groups and masks size and place themselves against
            // this image.
            baseTransform = AffineTransform.getScaleInstance(m2.getScalingFactorX(), m2.getScalingFactorY());

            PDRectangle pageSizeOriginal = cropBox;
            cropBox = new PDRectangle((float) (originX / Math.abs(m2.getScalingFactorX())),
                    (float) (originY / Math.abs(m2.getScalingFactorY())),
                    (float) bounds.getWidth() / Math.abs(m2.getScalingFactorX()),
                    (float) bounds.getHeight() / Math.abs(m2.getScalingFactorY()));

            int pageRotationOriginal = rotation;
            rotation = 0;
            int clipWindingRuleOriginal = clipWindingRule;
            clipWindingRule = -1;
            GeneralPath linePathOriginal = linePath;
            linePath = new GeneralPath();

            // move the clip origin to x=0,y=0
            imageGraphics.translate(-clipRect.getX(), -clipRect.getY());
            graphics = imageGraphics;
            applyRenderingHints();

            // The finally block restores every swapped field and disposes the image's context even
            // if processing throws.
            patternDepth++;
            try {
                if (isSoftMask) {
                    processSoftMask(form);
                } else {
                    processTransparencyGroup(form);
                }
            } finally {
                patternDepth--;

                // restore the painter's objects
                flipTransparency = oldFlipTG;
                lastClip = lastClipOriginal;
                graphics.dispose();
                graphics = g2dOriginal;
                clipWindingRule = clipWindingRuleOriginal;
                linePath = linePathOriginal;
                cropBox = pageSizeOriginal;
                baseTransform = xformOriginal;
                rotation = pageRotationOriginal;
            }
        }

        public final BufferedImage getImage() {
            return image;
        }

        public final PDRectangle getClipBox() {
            return clipBox;
        }

        /**
         * Position and size of the image in device pixels relative to the engine's crop box, with
         * y top-down; at scale 1 on an 842-high box, origin y 600 and height 51 give y 191.
         * Callers use it after the constructor has restored cropBox.
         */
        public final Rectangle2D getUserBounds() {
            Point2D mediaBoxMaxPoint = new Point2D.Double(cropBox.getWidth(), cropBox.getHeight());

            Matrix m2 = new Matrix(baseTransform);
            AffineTransform scaleTransform = AffineTransform.getScaleInstance(Math.abs(m2.getScalingFactorX()),
                    Math.abs(m2.getScalingFactorY()));

            // calculate mediaBox in device space
            mediaBoxMaxPoint = scaleTransform.transform(mediaBoxMaxPoint, mediaBoxMaxPoint);

            // return bbox size and position in user space (i.e. undo device transform)
            return new Rectangle2D.Double(originX - cropBox.getLowerLeftX() * m2.getScalingFactorX(),
                    mediaBoxMaxPoint.getY() - originY - pixelHeight + cropBox.getLowerLeftY() * m2.getScalingFactorY(),
                    pixelWidth, pixelHeight);
        }

        /**
         * Counts DeviceGray and ICC spaces whose alternate is DeviceGray as grey; a failure
         * reading the alternate counts as not grey.
         */
        private static boolean isGrayColorSpace(PDColorSpace colorSpace) {
            if (colorSpace instanceof PDDeviceGray) {
                return true;
            }
            if (colorSpace instanceof PDICCBased) {
                try {
                    return ((PDICCBased) colorSpace).getAlternateColorSpace() instanceof PDDeviceGray;
                } catch (IOException e) {
                    return false;
                }
            }
            return false;
        }
    }
}
