/*
 * Wraps the outline entries as a list of CTOutlineElem, one OutlineElem element each, in list
 * order.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * 大纲（书签）
 */
public class Outlines {
    @XmlElement(name = "OutlineElem", required = true)
    protected List<CTOutlineElem> outlineElem = new ArrayList<>();

    public List<CTOutlineElem> getOutlineElem() {
        return outlineElem;
    }
}
