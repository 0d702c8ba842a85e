/*
 * Root of a page's content document: an optional page area, the content layers and the page
 * actions, written in that order. The id field stays with the object in memory, but @XmlTransient
 * keeps it out of the XML, so it does not survive a write followed by a read.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * 页面内容 Content.xml
 */
@XmlRootElement(name = "Page")
@XmlType(propOrder = {"area", "content", "actions"})
public class Page {
    /**
     * 页面的 ID，只在生成时使用，不写入 XML
     */
    @XmlTransient
    public long id;
    // Optional per page; null leaves the Area element out.
    @XmlElement(name = "Area")
    protected CTPageArea area;
    @XmlElement(name = "Content")
    protected Content content;
    @XmlElement(name = "Actions")
    protected Actions actions;

    public CTPageArea getArea() {
        return area;
    }

    public void setArea(CTPageArea value) {
        this.area = value;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content value) {
        this.content = value;
    }

    public Actions getActions() {
        return actions;
    }

    public void setActions(Actions value) {
        this.actions = value;
    }

    // Holds the page's layers in list order, each written as a Layer element.
    public static class Content {
        @XmlElement(name = "Layer", required = true)
        protected List<Layer> layer = new ArrayList<>();

        public List<Layer> getLayer() {
            return layer;
        }

        /**
         * Adds nothing to CTLayer; it only gives the Layer element its own class.
         */
        public static class Layer extends CTLayer {
        }
    }

    // Anonymous XML type; Action entries are written in list order.
    @XmlType(name = "")
    public static class Actions {
        @XmlElement(name = "Action", required = true)
        protected List<CTAction> action = new ArrayList<>();

        public List<CTAction> getAction() {
            return action;
        }
    }
}
