/*
 * Root of a standalone CustomTags document. It holds a list of CustomTag entries, and each entry
 * names one file location as element text.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 自定义标签列表 CustomTags.xml
 */
@XmlRootElement(name = "CustomTags")
public class CustomTags {
    /**
     * Live list with no setter; an empty list writes an empty CustomTags element.
     */
    @XmlElement(name = "CustomTag")
    protected List<CustomTag> customTag = new ArrayList<>();

    public List<CustomTag> getCustomTag() {
        return customTag;
    }

    public static class CustomTag {
        @XmlElement(name = "FileLoc", required = true)
        protected String fileLoc;

        public String getFileLoc() {
            return fileLoc;
        }

        public void setFileLoc(String value) {
            this.fileLoc = value;
        }
    }
}
