/*
 * Describes a region as a list of areas. Each area has a Start attribute and an ordered list of
 * segments.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlElements;

/**
 * 区域，由一个或多个以 Start 为起点的闭合图形组成
 */
public class CTRegion {
    /**
     * Live list with no setter; an empty list writes no Area elements.
     */
    @XmlElement(name = "Area", required = true)
    protected List<Area> area = new ArrayList<>();

    public List<Area> getArea() {
        return area;
    }

    @XmlType(name = "")
    public static class Area {
        /**
         * Only Line is mapped here, so Line is the only type this list writes.
         */
        @XmlElements({
                @XmlElement(name = "Line", type = Line.class)
        })
        protected List<Object> moveOrLineOrQuadraticBezier = new ArrayList<>();
        /**
         * Kept as text and not parsed here.
         */
        @XmlAttribute(name = "Start", required = true)
        protected String start;

        public List<Object> getMoveOrLineOrQuadraticBezier() {
            return moveOrLineOrQuadraticBezier;
        }

        public String getStart() {
            return start;
        }

        public void setStart(String value) {
            this.start = value;
        }
    }
}
