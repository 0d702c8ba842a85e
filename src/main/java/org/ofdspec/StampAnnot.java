/*
 * Places one seal stamp: a string ID, the ID of the page it sits on, and its Boundary, all as
 * attributes.
 */
package org.ofdspec;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 签章的外观位置，PageRef 为所在页
 */
public class StampAnnot {
    @XmlAttribute(name = "ID", required = true)
    protected String id;
    /**
     * Primitive, so it is written as 0 when unset.
     */
    @XmlAttribute(name = "PageRef", required = true)
    protected long pageRef;
    /**
     * Kept as text and not parsed here.
     */
    @XmlAttribute(name = "Boundary", required = true)
    protected String boundary;

    public String getID() {
        return id;
    }

    public void setID(String value) {
        this.id = value;
    }

    public long getPageRef() {
        return pageRef;
    }

    public void setPageRef(long value) {
        this.pageRef = value;
    }

    public String getBoundary() {
        return boundary;
    }

    public void setBoundary(String value) {
        this.boundary = value;
    }
}
