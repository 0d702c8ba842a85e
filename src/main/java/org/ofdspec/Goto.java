/*
 * Go-to action wrapping one optional Dest element; a null dest is left out when writing.
 */
package org.ofdspec;

import javax.xml.bind.annotation.XmlElement;

/**
 * 文档内跳转动作
 */
public class Goto {
    @XmlElement(name = "Dest")
    protected CTDest dest;

    public CTDest getDest() {
        return dest;
    }

    public void setDest(CTDest value) {
        this.dest = value;
    }
}
