/*
 * JAXB binding for the annotation index: a root Annotations element with one Page child per entry.
 * Each Page holds a FileLoc element and a PageID attribute. Pages are added through the live list
 * that getPage returns.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 注释列表 Annotations.xml，每页指向一个注释文件
 */
@XmlRootElement(name = "Annotations")
public class Annotations {
    /**
     * Starts empty and has no setter; entries go in through getPage.
     */
    @XmlElement(name = "Page")
    protected List<Page> page = new ArrayList<>();

    public List<Page> getPage() {
        return page;
    }

    @XmlType(name = "")
    public static class Page {
        @XmlElement(name = "FileLoc", required = true)
        protected String fileLoc;
        /**
         * A primitive long, so an unset PageID is written as 0.
         */
        @XmlAttribute(name = "PageID", required = true)
        protected long pageID;

        public String getFileLoc() {
            return fileLoc;
        }

        public void setFileLoc(String value) {
            this.fileLoc = value;
        }

        public long getPageID() {
            return pageID;
        }

        public void setPageID(long value) {
            this.pageID = value;
        }
    }
}
