/*
 * Models a page block as one ordered list of drawable children. When reading, the XML element name
 * picks the Java type; when writing, the Java type picks the element name. The nested classes add
 * a numeric ID attribute to path, image and block content, and PageBlock extends this class, so
 * blocks can nest to any depth. TextObject keeps its own ordered list of transforms and text
 * codes, plus font, size and paint attributes. Callers build content by adding to the live lists
 * that the getters return.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * 页块：按绘制顺序排列的文字、路径、图像对象和嵌套页块
 */
public class CTPageBlock {
    /**
     * List order is document order, so insertion order is the drawing order. Only the four listed
     * types are mapped to elements.
     */
    @XmlElements({
            @XmlElement(name = "TextObject", type = TextObject.class),
            @XmlElement(name = "PathObject", type = PathObject.class),
            @XmlElement(name = "ImageObject", type = ImageObject.class),
            @XmlElement(name = "PageBlock", type = PageBlock.class)
    })
    protected List<Object> children = new ArrayList<>();

    /**
     * Returns the backing list itself; there is no setter, so children are added through this
     * list.
     */
    public List<Object> getChildren() {
        return children;
    }

    /**
     * 文字对象，子元素为按顺序排列的 CGTransform 与 TextCode
     */
    @XmlType(propOrder = {"fillColor", "strokeColor", "children"})
    public static class TextObject extends CTGraphicUnit {
        // Because of propOrder, FillColor and StrokeColor are written before the children,
        // whatever order they were set in.
        @XmlElement(name = "FillColor")
        protected CTColor fillColor;
        @XmlElement(name = "StrokeColor")
        protected CTColor strokeColor;
        // Transforms and text codes share one list, so their order relative to each other survives
        // a round trip.
        @XmlElements({
                @XmlElement(name = "CGTransform", type = CTCGTransform.class),
                @XmlElement(name = "TextCode", type = TextCode.class)
        })
        protected List<Object> children = new ArrayList<>();
        // Primitive attributes are always written, so an unset ID, Font or Size appears as 0.
        // required only marks the schema and is not checked when reading.
        @XmlAttribute(name = "ID", required = true)
        protected long id;
        @XmlAttribute(name = "Font", required = true)
        protected long font;
        @XmlAttribute(name = "Size", required = true)
        protected double size;
        // Boxed attributes stay null when unset and are then left out of the XML.
        @XmlAttribute(name = "Stroke")
        protected Boolean stroke;
        @XmlAttribute(name = "Fill")
        protected Boolean fill;
        @XmlAttribute(name = "Weight")
        protected Integer weight;
        @XmlAttribute(name = "Italic")
        protected Boolean italic;

        public CTColor getFillColor() {
            return fillColor;
        }

        public void setFillColor(CTColor value) {
            this.fillColor = value;
        }

        public CTColor getStrokeColor() {
            return strokeColor;
        }

        public void setStrokeColor(CTColor value) {
            this.strokeColor = value;
        }

        public List<Object> getChildren() {
            return children;
        }

        public long getID() {
            return id;
        }

        public void setID(long value) {
            this.id = value;
        }

        public long getFont() {
            return font;
        }

        public void setFont(long value) {
            this.font = value;
        }

        public double getSize() {
            return size;
        }

        public void setSize(double value) {
            this.size = value;
        }

        public Boolean getStroke() {
            return stroke;
        }

        public void setStroke(Boolean value) {
            this.stroke = value;
        }

        public void setFill(Boolean value) {
            this.fill = value;
        }

        public void setWeight(Integer value) {
            this.weight = value;
        }

        public void setItalic(Boolean value) {
            this.italic = value;
        }
    }

    /**
     * Adds the ID to the inherited CTPath content.
     */
    public static class PathObject extends CTPath {
        @XmlAttribute(name = "ID", required = true)
        protected long id;

        public long getID() {
            return id;
        }

        public void setID(long value) {
            this.id = value;
        }
    }

    public static class ImageObject extends CTImage {
        @XmlAttribute(name = "ID", required = true)
        protected long id;

        public long getID() {
            return id;
        }

        public void setID(long value) {
            this.id = value;
        }
    }

    /**
     * The point of recursion: a nested block has the same children list as its parent, plus its
     * own ID.
     */
    public static class PageBlock extends CTPageBlock {
        @XmlAttribute(name = "ID", required = true)
        protected long id;

        public long getID() {
            return id;
        }

        public void setID(long value) {
            this.id = value;
        }
    }
}
