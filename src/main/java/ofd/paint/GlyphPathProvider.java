package ofd.paint;

import java.awt.geom.GeneralPath;
import java.io.IOException;

/**
 * Source of glyph outlines, looked up by character code.
 */
public interface GlyphPathProvider {
    /**
	 * Returns the path for the given character code, in glyph space.
	 * 
	 * @param code
	 *            character code
	 * @return the glyph path
	 * @throws IOException
	 *             if an I/O error occurs
	 */
    GeneralPath getGlyphPath(int code) throws IOException;
}
