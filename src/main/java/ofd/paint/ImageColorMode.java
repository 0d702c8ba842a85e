/*
 * Names four image colour depths and maps each, through getModeCode, to the matching BufferedImage
 * type constant, so a chosen mode can be passed directly to the BufferedImage constructor.
 */
package ofd.paint;

import java.awt.image.BufferedImage;

public enum ImageColorMode {
    /**
	 * 位图。
	 */
    BINARY {
        public int getModeCode() {
            return BufferedImage.TYPE_BYTE_BINARY;
        }
    },
    /**
	 * 灰度图。
	 */
    GRAY {
        public int getModeCode() {
            return BufferedImage.TYPE_BYTE_GRAY;
        }
    },
    /**
	 * RGB彩色图。
	 */
    RGB {
        public int getModeCode() {
            return BufferedImage.TYPE_INT_RGB;
        }
    },
    /**
	 * ARGB彩色图。
	 */
    ARGB {
        public int getModeCode() {
            return BufferedImage.TYPE_INT_ARGB;
        }
    };

    abstract public int getModeCode();
}
