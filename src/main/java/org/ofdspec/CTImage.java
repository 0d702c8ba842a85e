/*
 * Image element that adds a ResourceID attribute to the attributes inherited from CTGraphicUnit.
 */
package org.ofdspec;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 图像图元，ResourceID 指向多媒体资源
 */
public class CTImage extends CTGraphicUnit {
    /**
     * A primitive long, so it is written as 0 when never set.
     */
    @XmlAttribute(name = "ResourceID", required = true)
    protected long resourceID;

    public long getResourceID() {
        return resourceID;
    }

    public void setResourceID(long value) {
        this.resourceID = value;
    }
}
