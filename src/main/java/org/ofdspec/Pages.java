/*
 * Page tree that lists each page by its ID and BaseLoc.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 页树
 */
public class Pages {
    /**
     * Inside this class the name Page means the nested Pages.Page, not the top-level Page content
     * class, so code elsewhere has to qualify which one it means.
     */
    @XmlElement(name = "Page", required = true)
    protected List<Page> page = new ArrayList<>();

    public List<Page> getPage() {
        return page;
    }

    /**
     * Carries no content, only the two attributes; the primitive ID is written as 0 when unset.
     */
    @XmlType(name = "")
    public static class Page {
        @XmlAttribute(name = "ID", required = true)
        protected long id;
        @XmlAttribute(name = "BaseLoc", required = true)
        protected String baseLoc;

        public long getID() {
            return id;
        }

        public void setID(long value) {
            this.id = value;
        }

        public String getBaseLoc() {
            return baseLoc;
        }

        public void setBaseLoc(String value) {
            this.baseLoc = value;
        }
    }
}
