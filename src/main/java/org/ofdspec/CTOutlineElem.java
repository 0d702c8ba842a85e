/*
 * JAXB type for an outline node that nests further nodes of the same type, forming a tree. Each
 * node has a Title attribute, then an optional Actions element, then the child OutlineElem
 * elements, in that order.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 大纲节点，可嵌套子节点
 */
@XmlType(propOrder = {"actions", "outlineElem"})
public class CTOutlineElem {
    @XmlElement(name = "Actions")
    protected Actions actions;
    // Children are added through getOutlineElem, since there is no setter; the list starts empty.
    @XmlElement(name = "OutlineElem")
    protected List<CTOutlineElem> outlineElem = new ArrayList<>();
    @XmlAttribute(name = "Title", required = true)
    protected String title;

    public Actions getActions() {
        return actions;
    }

    public void setActions(Actions value) {
        this.actions = value;
    }

    public List<CTOutlineElem> getOutlineElem() {
        return outlineElem;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    // Wrapper for the node's actions; getAction returns the live list, which starts empty.
    @XmlType(name = "")
    public static class Actions {
        @XmlElement(name = "Action", required = true)
        protected List<CTAction> action = new ArrayList<>();

        public List<CTAction> getAction() {
            return action;
        }
    }
}
