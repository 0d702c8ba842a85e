/*
 * Entry-point root: one or more DocBody elements, plus Version and DocType attributes on the OFD
 * element. Each DocBody links document info, the document root and signatures; the last two are
 * kept as element text. DocType has a setter but no getter.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 文件入口 OFD.xml
 */
@XmlRootElement(name = "OFD")
public class OFD {
    /**
     * Live list; each entry becomes one DocBody element, in list order.
     */
    @XmlElement(name = "DocBody")
    protected List<DocBody> docBody = new ArrayList<>();
    /**
     * String attributes are left out when null.
     */
    @XmlAttribute(name = "Version")
    protected String version;
    @XmlAttribute(name = "DocType")
    protected String docType;

    public List<DocBody> getDocBody() {
        return docBody;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public void setDocType(String value) {
        this.docType = value;
    }

    /**
     * Element order is fixed by propOrder: DocInfo, DocRoot, Signatures.
     */
    @XmlType(propOrder = {"docInfo", "docRoot", "signatures"})
    public static class DocBody {
        @XmlElement(name = "DocInfo")
        protected CTDocInfo docInfo;
        // Plain text, not a nested Document tree.
        @XmlElement(name = "DocRoot")
        protected String docRoot;
        @XmlElement(name = "Signatures")
        protected String signatures;

        public CTDocInfo getDocInfo() {
            return docInfo;
        }

        public void setDocInfo(CTDocInfo value) {
            this.docInfo = value;
        }

        public String getDocRoot() {
            return docRoot;
        }

        public void setDocRoot(String value) {
            this.docRoot = value;
        }

        public String getSignatures() {
            return signatures;
        }

        public void setSignatures(String value) {
            this.signatures = value;
        }
    }
}
