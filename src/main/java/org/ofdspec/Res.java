/*
 * Root of a resource document: one ordered list that mixes Fonts and MultiMedias groups, plus a
 * BaseLoc attribute. The element name picks the Java type when reading and the type picks the name
 * when writing, so list order is kept and several groups of the same kind may appear. Fonts holds
 * Font entries with an ID, a name, an optional family name and an optional font file. MultiMedias
 * holds MultiMedia entries with an ID, a type, an optional format and a media file. Callers fill
 * the live lists returned by the getters.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 资源文件 PublicRes.xml / DocumentRes.xml，BaseLoc 为资源文件所在目录
 */
@XmlRootElement(name = "Res")
public class Res {
    /**
     * Only Fonts and MultiMedias are mapped to elements. Because the list is typed as Object,
     * adding any other type still compiles but has no element mapping.
     */
    @XmlElements({
            @XmlElement(name = "Fonts", type = Fonts.class),
            @XmlElement(name = "MultiMedias", type = MultiMedias.class)
    })
    protected List<Object> children = new ArrayList<>();
    /**
     * required is not checked on reading; a missing BaseLoc reads as null.
     */
    @XmlAttribute(name = "BaseLoc", required = true)
    protected String baseLoc;

    public List<Object> getChildren() {
        return children;
    }

    public String getBaseLoc() {
        return baseLoc;
    }

    public void setBaseLoc(String value) {
        this.baseLoc = value;
    }

    /**
     * Group of font entries, one Font element each, in list order.
     */
    public static class Fonts {
        @XmlElement(name = "Font", required = true)
        protected List<Font> font = new ArrayList<>();

        public List<Font> getFont() {
            return font;
        }

        public static class Font {
            /**
             * Optional element; null leaves FontFile out.
             */
            @XmlElement(name = "FontFile")
            protected String fontFile;
            /**
             * Primitive, so an unset ID is written as 0.
             */
            @XmlAttribute(name = "ID", required = true)
            protected long id;
            @XmlAttribute(name = "FontName", required = true)
            protected String fontName;
            /**
             * Optional attribute, left out when null; this class has a setter for it but no
             * getter.
             */
            @XmlAttribute(name = "FamilyName")
            protected String familyName;

            public String getFontFile() {
                return fontFile;
            }

            public void setFontFile(String value) {
                this.fontFile = value;
            }

            public long getID() {
                return id;
            }

            public void setID(long value) {
                this.id = value;
            }

            public String getFontName() {
                return fontName;
            }

            public void setFontName(String value) {
                this.fontName = value;
            }

            public void setFamilyName(String value) {
                this.familyName = value;
            }
        }
    }

    public static class MultiMedias {
        @XmlElement(name = "MultiMedia", required = true)
        protected List<MultiMedia> multiMedia = new ArrayList<>();

        public List<MultiMedia> getMultiMedia() {
            return multiMedia;
        }

        /**
         * MediaFile is a child element, while ID, Type and Format are attributes.
         */
        public static class MultiMedia {
            @XmlElement(name = "MediaFile", required = true)
            protected String mediaFile;
            @XmlAttribute(name = "ID", required = true)
            protected long id;
            @XmlAttribute(name = "Type", required = true)
            protected String type;
            /**
             * Left out when null.
             */
            @XmlAttribute(name = "Format")
            protected String format;

            public String getMediaFile() {
                return mediaFile;
            }

            public void setMediaFile(String value) {
                this.mediaFile = value;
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

            public String getFormat() {
                return format;
            }

            public void setFormat(String value) {
                this.format = value;
            }
        }
    }
}
