/*
 * Root of a signature document: SignedInfo, then SignedValue, in propOrder sequence. SignedInfo
 * gathers the provider, method and time, the References list of protected files, any stamp
 * placements and the seal location, also in a fixed order. Every value is a string or a nested
 * object stored as given; nothing here signs, hashes or verifies. Optional members left null are
 * dropped when writing.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 签名描述文件 Signature.xml
 */
@XmlRootElement(name = "Signature")
@XmlType(propOrder = {"signedInfo", "signedValue"})
public class Signature {
    @XmlElement(name = "SignedInfo", required = true)
    protected SignedInfo signedInfo;
    // Element text; any encoding of the value is up to the caller.
    @XmlElement(name = "SignedValue", required = true)
    protected String signedValue;

    public SignedInfo getSignedInfo() {
        return signedInfo;
    }

    public void setSignedInfo(SignedInfo value) {
        this.signedInfo = value;
    }

    public String getSignedValue() {
        return signedValue;
    }

    public void setSignedValue(String value) {
        this.signedValue = value;
    }

    // Element order follows propOrder, not the order of the fields or of setter calls.
    @XmlType(propOrder = {"provider", "signatureMethod", "signatureDateTime", "references", "stampAnnot", "seal"})
    public static class SignedInfo {
        @XmlElement(name = "Provider", required = true)
        protected Provider provider;
        // Optional; the method is kept as text.
        @XmlElement(name = "SignatureMethod")
        protected String signatureMethod;
        // Setter only; kept as text and not parsed into a date.
        @XmlElement(name = "SignatureDateTime")
        protected String signatureDateTime;
        // The References wrapper carries its own CheckMethod and the check value for each file.
        @XmlElement(name = "References", required = true)
        protected References references;
        // Live list; an empty list writes no StampAnnot elements.
        @XmlElement(name = "StampAnnot")
        protected List<StampAnnot> stampAnnot = new ArrayList<>();
        // Optional; null leaves Seal out.
        @XmlElement(name = "Seal")
        protected Seal seal;

        public Provider getProvider() {
            return provider;
        }

        public void setProvider(Provider value) {
            this.provider = value;
        }

        public String getSignatureMethod() {
            return signatureMethod;
        }

        public void setSignatureMethod(String value) {
            this.signatureMethod = value;
        }

        public void setSignatureDateTime(String value) {
            this.signatureDateTime = value;
        }

        public References getReferences() {
            return references;
        }

        public void setReferences(References value) {
            this.references = value;
        }

        public List<StampAnnot> getStampAnnot() {
            return stampAnnot;
        }

        public Seal getSeal() {
            return seal;
        }

        public void setSeal(Seal value) {
            this.seal = value;
        }

        // All three values are attributes of the Provider element, and only ProviderName is marked
        // required.
        public static class Provider {
            @XmlAttribute(name = "ProviderName", required = true)
            protected String providerName;
            @XmlAttribute(name = "Version")
            protected String version;
            @XmlAttribute(name = "Company")
            protected String company;

            public String getProviderName() {
                return providerName;
            }

            public void setProviderName(String value) {
                this.providerName = value;
            }

            public String getVersion() {
                return version;
            }

            public void setVersion(String value) {
                this.version = value;
            }

            /**
             * Company has a setter but no getter.
             */
            public void setCompany(String value) {
                this.company = value;
            }
        }

        // Here BaseLoc is a child element, not an attribute as in Res and Pages.
        public static class Seal {
            @XmlElement(name = "BaseLoc", required = true)
            protected String baseLoc;

            public String getBaseLoc() {
                return baseLoc;
            }

            public void setBaseLoc(String value) {
                this.baseLoc = value;
            }
        }
    }
}
