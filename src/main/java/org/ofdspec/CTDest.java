/*
 * JAXB type for a destination with Type and PageID attributes. PageID is a Long, so leaving it
 * null drops the attribute from the output.
 */
package org.ofdspec;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 跳转目标，PageID 为目标页的 ID
 */
public class CTDest {
    @XmlAttribute(name = "Type", required = true)
    protected String type;
    @XmlAttribute(name = "PageID", required = true)
    protected Long pageID;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public Long getPageID() {
        return pageID;
    }

    public void setPageID(Long value) {
        this.pageID = value;
    }
}
