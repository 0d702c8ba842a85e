/*
 * Lists the signed files with their check values: a CheckMethod attribute on the wrapper and one
 * Reference per file. Each Reference pairs a FileRef attribute with CheckValue element text.
 * Values are stored as given; nothing here computes or compares them.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * 签名所保护文件的列表及其摘要
 */
public class References {
    /**
     * Live list; entries are written in list order.
     */
    @XmlElement(name = "Reference", required = true)
    protected List<Reference> reference = new ArrayList<>();
    @XmlAttribute(name = "CheckMethod")
    protected String checkMethod;

    public List<Reference> getReference() {
        return reference;
    }

    public String getCheckMethod() {
        return checkMethod;
    }

    public void setCheckMethod(String value) {
        this.checkMethod = value;
    }

    public static class Reference {
        /**
         * Element text: the value is written inside the Reference element, while FileRef sits on
         * it as an attribute.
         */
        @XmlElement(name = "CheckValue", required = true)
        protected String checkValue;
        @XmlAttribute(name = "FileRef", required = true)
        protected String fileRef;

        public String getCheckValue() {
            return checkValue;
        }

        public void setCheckValue(String value) {
            this.checkValue = value;
        }

        public String getFileRef() {
            return fileRef;
        }

        public void setFileRef(String value) {
            this.fileRef = value;
        }
    }
}
