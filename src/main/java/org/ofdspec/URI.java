/*
 * Link action holding one URI attribute. Within this package, an unqualified URI means this class
 * unless java.net.URI is imported by name.
 */
package org.ofdspec;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * URI 链接动作
 */
public class URI {
    @XmlAttribute(name = "URI", required = true)
    protected String uri;

    public String getURI() {
        return uri;
    }

    public void setURI(String value) {
        this.uri = value;
    }
}
