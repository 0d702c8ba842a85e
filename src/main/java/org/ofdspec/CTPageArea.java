/*
 * Holds the three page-area boxes as strings. Each box is written as a child element in the fixed
 * order PhysicalBox, ApplicationBox, ContentBox, and a null box is left out.
 */
package org.ofdspec;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 页面区域，各框为 "x y 宽 高"，单位毫米
 */
@XmlType(propOrder = {"physicalBox", "applicationBox", "contentBox"})
public class CTPageArea {
    // Kept as text, for example "0 0 210 297" for a box at the origin that is 210 wide and 297
    // high; nothing here parses or checks it.
    @XmlElement(name = "PhysicalBox")
    protected String physicalBox;
    @XmlElement(name = "ApplicationBox")
    protected String applicationBox;
    @XmlElement(name = "ContentBox")
    protected String contentBox;

    public String getPhysicalBox() {
        return physicalBox;
    }

    public void setPhysicalBox(String value) {
        this.physicalBox = value;
    }

    public void setApplicationBox(String value) {
        this.applicationBox = value;
    }

    public void setContentBox(String value) {
        this.contentBox = value;
    }
}
