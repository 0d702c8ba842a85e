/*
 * Sound action with a numeric resource ID and optional volume, repeat and synchronous attributes.
 */
package org.ofdspec;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 播放声音动作，ResourceID 指向音频资源
 */
public class Sound {
    /**
     * Primitive, so it is always written, as 0 when unset.
     */
    @XmlAttribute(name = "ResourceID", required = true)
    protected long resourceID;
    /**
     * Boxed, so unset options are left out; these three options have setters only.
     */
    @XmlAttribute(name = "Volume")
    protected Integer volume;
    @XmlAttribute(name = "Repeat")
    protected Boolean repeat;
    @XmlAttribute(name = "Synchronous")
    protected Boolean synchronous;

    public long getResourceID() {
        return resourceID;
    }

    public void setResourceID(long value) {
        this.resourceID = value;
    }

    public void setVolume(Integer value) {
        this.volume = value;
    }

    public void setRepeat(Boolean value) {
        this.repeat = value;
    }

    public void setSynchronous(Boolean value) {
        this.synchronous = value;
    }
}
