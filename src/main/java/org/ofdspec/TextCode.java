/*
 * Text run: the characters are the element's own text, and the position and spacing are
 * attributes.
 */
package org.ofdspec;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * 文字内容及其位置，X、Y 为第一个字的位置，DeltaX 为其后各字的间距
 */
public class TextCode {
    @XmlValue
    protected String value;
    /**
     * Boxed, so null leaves X or Y out.
     */
    @XmlAttribute(name = "X")
    protected Double x;
    @XmlAttribute(name = "Y")
    protected Double y;
    /**
     * One string covering all the gaps, kept as given and not split here.
     */
    @XmlAttribute(name = "DeltaX")
    protected String deltaX;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Double getX() {
        return x;
    }

    public void setX(Double value) {
        this.x = value;
    }

    public Double getY() {
        return y;
    }

    public void setY(Double value) {
        this.y = value;
    }

    public String getDeltaX() {
        return deltaX;
    }

    public void setDeltaX(String value) {
        this.deltaX = value;
    }
}
