/*
 * JAXB type with a single Value attribute, such as the "255 128 0" that FileUtils2.formatColor
 * produces for 0x80FF8000.
 */
package org.ofdspec;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 颜色，Value 为 "r g b"
 */
public class CTColor {
    @XmlAttribute(name = "Value")
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
