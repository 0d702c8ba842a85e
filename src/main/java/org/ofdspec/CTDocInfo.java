/*
 * JAXB type for document metadata: plain string elements for the ID, title, author, dates and
 * creator, plus an optional CustomDatas list of name and value pairs. Every field is nullable, and
 * a null field produces no element. propOrder fixes the element order regardless of the order in
 * which the setters run.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * 文档元数据
 */
@XmlType(propOrder = {"docID", "title", "author", "creationDate", "modDate", "creator", "creatorVersion", "customDatas"})
public class CTDocInfo {
    @XmlElement(name = "DocID")
    protected String docID;
    @XmlElement(name = "Title")
    protected String title;
    @XmlElement(name = "Author")
    protected String author;
    // Dates are stored as plain strings, so any formatting happens before the setter is called.
    @XmlElement(name = "CreationDate")
    protected String creationDate;
    @XmlElement(name = "ModDate")
    protected String modDate;
    @XmlElement(name = "Creator")
    protected String creator;
    @XmlElement(name = "CreatorVersion")
    protected String creatorVersion;
    // Null means no CustomDatas element at all. A non-null wrapper with an empty list is still
    // written, as an empty element.
    @XmlElement(name = "CustomDatas")
    protected CustomDatas customDatas;

    public String getDocID() {
        return docID;
    }

    public void setDocID(String value) {
        this.docID = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String value) {
        this.author = value;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String value) {
        this.creationDate = value;
    }

    public String getModDate() {
        return modDate;
    }

    public void setModDate(String value) {
        this.modDate = value;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String value) {
        this.creator = value;
    }

    public String getCreatorVersion() {
        return creatorVersion;
    }

    public void setCreatorVersion(String value) {
        this.creatorVersion = value;
    }

    public CustomDatas getCustomDatas() {
        return customDatas;
    }

    public void setCustomDatas(CustomDatas value) {
        this.customDatas = value;
    }

    // Wrapper holding the repeated CustomData elements. The list starts empty, getCustomData
    // returns it live, and setCustomData replaces it.
    public static class CustomDatas {
        @XmlElement(name = "CustomData")
        protected List<CustomData> customData = new ArrayList<>();

        public List<CustomData> getCustomData() {
            return customData;
        }

        public void setCustomData(List<CustomData> value) {
            this.customData = value;
        }

        /**
         * One custom entry: a Name attribute plus text content, as in <CustomData
         * Name="k">v</CustomData>.
         */
        public static class CustomData {
            /**
             * XmlValue makes this field the element's text rather than a child element.
             */
            @XmlValue
            protected String value;
            @XmlAttribute(name = "Name", required = true)
            protected String name;

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            public String getName() {
                return name;
            }

            public void setName(String value) {
                this.name = value;
            }
        }
    }
}
