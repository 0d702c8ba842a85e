/*
 * Root of a page-annotation document: a list of Annot entries, each with ID and Type attributes
 * and an Appearance element. Appearance reuses CTPageBlock, so an annotation's look is built from
 * the same ordered text, path, image and block children as page content, plus an optional ID and a
 * Boundary.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 页面注释文件 Annotation.xml
 */
@XmlRootElement(name = "PageAnnot")
public class PageAnnot {
    @XmlElement(name = "Annot", required = true)
    protected List<Annot> annot = new ArrayList<>();

    public List<Annot> getAnnot() {
        return annot;
    }

    public static class Annot {
        @XmlElement(name = "Appearance", required = true)
        protected Appearance appearance;
        /**
         * Primitive, so it is written even when unset, as 0.
         */
        @XmlAttribute(name = "ID", required = true)
        protected long id;
        @XmlAttribute(name = "Type", required = true)
        protected String type;

        public Appearance getAppearance() {
            return appearance;
        }

        public void setAppearance(Appearance value) {
            this.appearance = value;
        }

        public long getID() {
            return id;
        }

        public void setID(long value) {
            this.id = value;
        }

        public String getType() {
            return type;
        }

        public void setType(String value) {
            this.type = value;
        }

        /**
         * 注释的外观，为一个页块
         */
        public static class Appearance extends CTPageBlock {
            /**
             * Boxed, unlike Annot's ID, so a null ID is left out of the output.
             */
            @XmlAttribute(name = "ID")
            protected Long id;
            /**
             * Kept as text and not parsed here.
             */
            @XmlAttribute(name = "Boundary")
            protected String boundary;

            public Long getID() {
                return id;
            }

            public void setID(Long value) {
                this.id = value;
            }

            public String getBoundary() {
                return boundary;
            }

            public void setBoundary(String value) {
                this.boundary = value;
            }
        }
    }
}
