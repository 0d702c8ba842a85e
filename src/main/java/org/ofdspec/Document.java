/*
 * Root of the document description, written in the fixed order CommonData, Pages, Outlines,
 * Annotations, CustomTags set by propOrder. CommonData holds the unit-ID counter, the default page
 * area and the resource lists; Pages holds the page tree; Outlines holds the bookmarks.
 * Annotations and CustomTags are plain strings here, so each becomes element text rather than a
 * nested structure. Null members are left out of the output.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 文档根节点 Document.xml
 */
@XmlRootElement(name = "Document")
@XmlType(propOrder = {"commonData", "pages", "outlines", "annotations", "customTags"})
public class Document {
    // required only shapes the schema; writing with a null CommonData or Pages just leaves that
    // element out.
    @XmlElement(name = "CommonData", required = true)
    protected CommonData commonData;
    @XmlElement(name = "Pages", required = true)
    protected Pages pages;
    @XmlElement(name = "Outlines")
    protected Outlines outlines;
    // Plain text, not a nested annotation tree.
    @XmlElement(name = "Annotations")
    protected String annotations;
    @XmlElement(name = "CustomTags")
    protected String customTags;

    public CommonData getCommonData() {
        return commonData;
    }

    public void setCommonData(CommonData value) {
        this.commonData = value;
    }

    public Pages getPages() {
        return pages;
    }

    public void setPages(Pages value) {
        this.pages = value;
    }

    public Outlines getOutlines() {
        return outlines;
    }

    public void setOutlines(Outlines value) {
        this.outlines = value;
    }

    public String getAnnotations() {
        return annotations;
    }

    public void setAnnotations(String value) {
        this.annotations = value;
    }

    public String getCustomTags() {
        return customTags;
    }

    public void setCustomTags(String value) {
        this.customTags = value;
    }

    // Settings for the whole document, written in the propOrder sequence.
    @XmlType(propOrder = {"maxUnitID", "pageArea", "publicRes", "documentRes"})
    public static class CommonData {
        // Primitive, so it is always written, as 0 when never set.
        @XmlElement(name = "MaxUnitID")
        protected long maxUnitID;
        @XmlElement(name = "PageArea", required = true)
        protected CTPageArea pageArea;
        // Each string becomes one PublicRes element. The getters return the live lists and there
        // are no setters.
        @XmlElement(name = "PublicRes")
        protected List<String> publicRes = new ArrayList<>();
        @XmlElement(name = "DocumentRes")
        protected List<String> documentRes = new ArrayList<>();

        public long getMaxUnitID() {
            return maxUnitID;
        }

        public void setMaxUnitID(long value) {
            this.maxUnitID = value;
        }

        public CTPageArea getPageArea() {
            return pageArea;
        }

        public void setPageArea(CTPageArea value) {
            this.pageArea = value;
        }

        public List<String> getPublicRes() {
            return publicRes;
        }

        public List<String> getDocumentRes() {
            return documentRes;
        }
    }
}
