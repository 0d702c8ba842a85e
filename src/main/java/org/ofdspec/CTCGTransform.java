/*
 * JAXB type mapping a run of character codes to glyphs, built through setters only. It carries a
 * Glyphs element plus CodePosition, CodeCount and GlyphCount attributes.
 */
package org.ofdspec;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * 字符与字形的对应关系
 */
public class CTCGTransform {
    @XmlElement(name = "Glyphs")
    protected String glyphs;
    @XmlAttribute(name = "CodePosition", required = true)
    protected int codePosition;
    /**
     * CodeCount and GlyphCount are primitive ints, so they are written as 0 when never set.
     */
    @XmlAttribute(name = "CodeCount")
    protected int codeCount;
    @XmlAttribute(name = "GlyphCount")
    protected int glyphCount;

    public void setGlyphs(String value) {
        this.glyphs = value;
    }

    public void setCodePosition(int value) {
        this.codePosition = value;
    }

    public void setCodeCount(int value) {
        this.codeCount = value;
    }

    public void setGlyphCount(int value) {
        this.glyphCount = value;
    }
}
