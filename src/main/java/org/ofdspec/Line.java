/*
 * Line segment with one Point1 attribute, kept as text and not parsed here.
 */
package org.ofdspec;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 区域中的线段，Point1 为终点
 */
public class Line {
    @XmlAttribute(name = "Point1", required = true)
    protected String point1;

    public String getPoint1() {
        return point1;
    }

    public void setPoint1(String value) {
        this.point1 = value;
    }
}
