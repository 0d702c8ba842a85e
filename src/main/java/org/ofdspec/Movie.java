/*
 * Movie action: a numeric ResourceID, which is always written and is 0 when unset, and an optional
 * Operator string, which is left out when null.
 */
package org.ofdspec;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 播放视频动作，ResourceID 指向视频资源
 */
public class Movie {
    @XmlAttribute(name = "ResourceID", required = true)
    protected long resourceID;
    @XmlAttribute(name = "Operator")
    protected String operator;

    public long getResourceID() {
        return resourceID;
    }

    public void setResourceID(long value) {
        this.resourceID = value;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String value) {
        this.operator = value;
    }
}
