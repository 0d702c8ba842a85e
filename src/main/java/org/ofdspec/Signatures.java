/*
 * Root of the signature list: a MaxSignId element, then one Signature entry per signature. Each
 * entry points to one signature file through its ID, optional Type and BaseLoc attributes. Inside
 * this class the name Signature means the nested entry class, not the top-level Signature root
 * class.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 签名列表 Signatures.xml
 */
@XmlRootElement(name = "Signatures")
@XmlType(propOrder = {"maxSignId", "signature"})
public class Signatures {
    // A string, unlike the long MaxUnitID in Document.CommonData, so null leaves it out instead of
    // writing 0.
    @XmlElement(name = "MaxSignId")
    protected String maxSignId;
    // Live list; entries are written in list order.
    @XmlElement(name = "Signature")
    protected List<Signature> signature = new ArrayList<>();

    public String getMaxSignId() {
        return maxSignId;
    }

    public void setMaxSignId(String value) {
        this.maxSignId = value;
    }

    public List<Signature> getSignature() {
        return signature;
    }

    @XmlType(name = "")
    public static class Signature {
        /**
         * String ID, so it is left out when null.
         */
        @XmlAttribute(name = "ID", required = true)
        protected String id;
        @XmlAttribute(name = "Type")
        protected String type;
        @XmlAttribute(name = "BaseLoc", required = true)
        protected String baseLoc;

        public String getID() {
            return id;
        }

        public void setID(String value) {
            this.id = value;
        }

        public String getType() {
            return type;
        }

        public void setType(String value) {
            this.type = value;
        }

        public String getBaseLoc() {
            return baseLoc;
        }

        public void setBaseLoc(String value) {
            this.baseLoc = value;
        }
    }
}
