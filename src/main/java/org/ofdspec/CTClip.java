/*
 * JAXB type for a clip: a list of Area elements, each optionally holding one Path element, which
 * is omitted when null. The list starts empty and is filled through getArea.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 裁剪区
 */
public class CTClip {
    @XmlElement(name = "Area", required = true)
    protected List<Area> area = new ArrayList<>();

    public List<Area> getArea() {
        return area;
    }

    @XmlType(name = "")
    public static class Area {
        @XmlElement(name = "Path")
        protected CTPath path;

        public CTPath getPath() {
            return path;
        }

        public void setPath(CTPath value) {
            this.path = value;
        }
    }
}
