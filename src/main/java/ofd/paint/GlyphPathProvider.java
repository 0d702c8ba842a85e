package ofd.paint;

import java.awt.geom.GeneralPath;
import java.io.IOException;

/**
 * Source of glyph outlines, looked up by glyph id rather than by character code.
 */
public interface GlyphPathProvider {
    /**
	 * Returns the path for the given glyph ID.
	 * 
	 * @param gid
	 *            glyph ID
	 * @return the glyph path
	 * @throws IOException
	 *             if an I/O error occurs
	 */
    GeneralPath getGlyphPath(int gid) throws IOException;
}
