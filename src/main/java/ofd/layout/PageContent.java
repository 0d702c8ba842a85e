/*
 * Holds one page's extracted content as plain data objects, mostly public fields: glyphs grouped
 * into words, words into text lines, plus images and rectangular areas that carry path, stroke,
 * fill and clip attributes. PageData collects the page-level lists. Through startBlock it opens
 * TextBlocks in sequence, and getCurrentBlock returns the newest one. Every Keyed type exposes a
 * long key that byKey sorts on, while the other comparators order elements by position or level.
 */
package ofd.layout;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.ofdspec.CTGraphicUnit;

public final class PageContent {
    /**
     * Bundles a loaded TrueType font with two names; toString returns fontName alone, so that is
     * what a printed FontInfo shows.
     */
    public static final class FontInfo {
        public TrueTypeFont ttf;

        public String baseName;

        public String fontName;

        public String toString() {
            return fontName;
        }
    }

    /**
     * A run of glyphs with its own position and paint; its text is built from the glyph list, so
     * list order decides the order of characters.
     */
    final public static class Word {
        public List<Glyph> glyphs = new ArrayList<>();
        public float x, y;
        public Paint color;

        public String text() {
            StringBuilder tmp = new StringBuilder();
            // Appends each glyph's text in list order; a glyph whose text is null adds the four
            // characters null, as StringBuilder does for a null String.
            for (PageContent.Glyph c: glyphs) {
                tmp.append(c.text);
            }
            return tmp.toString();
        }

        public String toString() {
            return text();
        }

        public static final Comparator<Word> byX = new Comparator<Word>() {
            public int compare(Word h1, Word h2) {
                // Compares the first glyphs' x only, so a word with an empty glyph list makes
                // get(0) throw IndexOutOfBoundsException during a sort.
                PageContent.Glyph b1 = h1.glyphs.get(0);
                PageContent.Glyph b2 = h2.glyphs.get(0);
                return Float.compare(b1.x, b2.x);
            }
        };
    }

    /**
     * An image plus the object id that getKey returns, with placement data kept as strings and an
     * output format chosen in the constructor.
     */
    public static final class ImageElement implements Keyed {
        private long objectId;
        public BufferedImage image;
        public String boundary;
        public boolean mask;
        public String ctm;
        public String format;

        public ImageElement(BufferedImage image, long id, String suffix, int zindex) {
            this.image = image;
            objectId = id;
            format = suffix;
            // Traced by suffix: null, jb2 and jpx become jpg; jpg stays jpg unless the image is
            // TYPE_INT_ARGB, which gives png because JPEG has no alpha channel; other suffixes are
            // kept. The png test reads suffix rather than format, so an ARGB jpx image stays jpg,
            // and image is only dereferenced when suffix is jpg.
            if (format == null)
                format = "jpg";
            if ("jb2".equals(suffix))
                format = "jpg";
            if ("jpx".equals(suffix))
                format = "jpg";
            if ("jpg".equals(suffix) && image.getType() == BufferedImage.TYPE_INT_ARGB) {
                format = "png";
            }
        }

        /**
         * Leaves objectId at 0 and format null; callers fill the public fields directly.
         */
        public ImageElement() {}

        public long getKey() {
            return objectId;
        }
    }

    /**
     * Coordinates come from Rectangle and are ints, so fractional positions must be rounded before
     * they are stored. fillColor and strokeColor start at -1, not 0.
     */
    public static final class LinkArea extends Rectangle implements Keyed {
        public String ctm;
        public String dashPattern;
        public String boundary;
        public int fillColor=-1;
        public String cap;
        public String join;
        public String miterLimit;
        public String pathData;
        /**
         * Stacking level that byLevel sorts on; the position comparators ignore it.
         */
        public int level;
        public int strokeColor=-1;
        public boolean filled;
        // 图像不透明度
        public float opacity;

        public long key;

        public String lineWidth;

        /**
         * 虚线偏移
         */
        public double dashOffset;

        public CTGraphicUnit.Clips clips;

        public long getKey() {
            return key;
        }

        public String toString() {
            return "[x=" + x + ",y=" + y + ",width=" + width + ",height=" + height + "]";
        }

        /**
         * Compares level only, so areas at the same level compare equal.
         */
        public static final Comparator<LinkArea> byLevel = new Comparator<>() {
            public int compare(LinkArea i1, LinkArea i2) {
                return Integer.compare(i1.level, i2.level);
            }
        };

        public static final Comparator<LinkArea> byX = new Comparator<>() {
            public int compare(LinkArea i1, LinkArea i2) {
                // Orders by x, then y, then width; height is never compared, so two areas
                // differing only in height compare as 0.
                if (i1.x > i2.x) {
                    return 1;
                } else if (i1.x < i2.x) {
                    return -1;
                } else if (i1.y > i2.y) {
                    return 1;
                } else if (i1.y < i2.y) {
                    return -1;
                } else if (i1.width > i2.width) {
                    return 1;
                } else if (i1.width < i2.width) {
                    return -1;
                } else {
                    return 0;
                }
            }
        };

        public static final Comparator<LinkArea> byY = new Comparator<>() {
            public int compare(LinkArea i1, LinkArea i2) {
                // Same tie-break chain as byX with the first two keys swapped: y, then x, then
                // width, height ignored.
                if (i1.y > i2.y) {
                    return 1;
                } else if (i1.y < i2.y) {
                    return -1;
                } else if (i1.x > i2.x) {
                    return 1;
                } else if (i1.x < i2.x) {
                    return -1;
                } else if (i1.width > i2.width) {
                    return 1;
                } else if (i1.width < i2.width) {
                    return -1;
                } else {
                    return 0;
                }
            }
        };
    }

    public static final class Glyph {
        public String text;

        public int code;

        public int glyphId;

        public float fontSize;

        public float x, y;
        public float scale = 1;
        public boolean bold;
        public int color;

        public int angle;

        public float width, height;

        public FontInfo font;

        public String ctm;

        // 裁切路径
        public CTGraphicUnit.Clips clips;

        public Shape clipShape;

        // 不透明度
        public int alpha = 255;

        public boolean ocr;

        public boolean visible = true;

        public int flags;

        public Glyph() {}

        /**
         * Sets only text, code, box and colour; font, fontSize and glyphId stay null or 0, while
         * the initialisers leave scale 1, alpha 255 and visible true.
         */
        public Glyph(String text, int code, float x, float y, float width, float height, int color) {
            this.text = text;
            this.code = code;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
        }

        public static final Comparator<Glyph> byX = new Comparator<Glyph>() {
            public int compare(Glyph b1, Glyph b2) {
                return Float.compare(b1.x, b2.x);
            }
        };
    }

    /**
     * Its float bounds come from Rectangle2D.Float; inside this class the simple name Float means
     * that inherited nested class, which is why the comparators spell out java.lang.Float.
     */
    public static final class TextLine extends Rectangle2D.Float implements Keyed {
        public List<Word> words = new ArrayList<>();

        public long key;

        public long getKey() {
            return key;
        }

        static final public java.util.Comparator<TextLine> byX = new Comparator<TextLine>() {
            public int compare(TextLine f1, TextLine f2) {
                return java.lang.Float.compare(f1.x, f2.x);
            }
        };

        static final public java.util.Comparator<TextLine> byY = new Comparator<TextLine>() {
            public int compare(TextLine f1, TextLine f2) {
                return java.lang.Float.compare(f1.y, f2.y);
            }
        };

        static final public java.util.Comparator<TextLine> byReadingOrder = new Comparator<TextLine>() {
            public int compare(TextLine f1, TextLine f2) {
                // Smaller y first, then smaller x: lines at (50,10) and (5,20) put the first ahead
                // because 10 < 20, and only equal y falls back to x.
                int c = java.lang.Float.compare(f1.y, f2.y);
                return c != 0 ? c : java.lang.Float.compare(f1.x, f2.x);
            }
        };
    }

    public static final class TextBlock {
        public String type;
        public List<TextLine> lines;
        public List<LinkArea> strokes;

        public List<ImageElement> images;
        public List<LinkArea> fills;

        public void addLine(TextLine e) {
            // lines is created on first add; strokes, images and fills have no such helper and
            // stay null until assigned.
            if (lines == null) {
                lines = new ArrayList<>();
            }
            lines.add(e);
        }
    }

    public static interface Keyed {
        public long getKey();
    }

    public static final class PageData {
        /**
         * Set by startBlock; nothing in this class clears it.
         */
        public boolean dirty;
        public int width;
        public int height;
        public int rotation;
        public List<TextLine> lines;

        public List<ImageElement> images;

        public List<LinkArea> fills;

        public List<LinkArea> strokes;

        public List<PDAnnotationLink> annotations;

        public List<TextBlock> blocks;

        public boolean cropped;

        /**
         * Null until the first startBlock, then the most recently started block.
         */
        private TextBlock currentBlock;

        public void startBlock(String type) {
            dirty = true;
            if (blocks == null) {
                blocks = new ArrayList<>();
            }
            // Each call appends a fresh block and moves currentBlock to it; earlier blocks stay in
            // blocks in start order.
            currentBlock = new TextBlock();
            blocks.add(currentBlock);
            currentBlock.type = type;
        }

        public TextBlock getCurrentBlock() {
            return currentBlock;
        }

    }

    /**
     * Packed ARGB ints with full alpha: BLACK is 0xFF000000 and WHITE is 0xFFFFFFFF, the int -1.
     */
    static final int BLACK = Color.BLACK.getRGB();
    static final int WHITE = Color.WHITE.getRGB();

    static final Comparator<Rectangle> byY = new Comparator<Rectangle>() {
        public int compare(Rectangle i1, Rectangle i2) {
            return Integer.compare(i1.y, i2.y);
        }
    };

    /**
     * Uses Long.compare on getKey, so ImageElement, LinkArea and TextLine objects can share one
     * list sorted by key.
     */
    public static final Comparator<Keyed> byKey = new Comparator<Keyed>() {
        public int compare(Keyed k1, Keyed k2) {
            return Long.compare(k1.getKey(), k2.getKey());
        }
    };
}
