/*
 * Describes a path graphic on top of whatever CTGraphicUnit supplies. Stroke and fill colours are
 * elements, the outline is one abbreviated-data string, and the stroke, fill and rule switches are
 * attributes.
 */
package org.ofdspec;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 路径图元，AbbreviatedData 为缩略路径数据（M、L、Q、B、C ...）
 */
@XmlType(propOrder = {"strokeColor", "fillColor", "abbreviatedData"})
public class CTPath extends CTGraphicUnit {
    // propOrder puts StrokeColor before FillColor, the reverse of TextObject, so the two types do
    // not share one element order.
    @XmlElement(name = "StrokeColor")
    protected CTColor strokeColor;
    @XmlElement(name = "FillColor")
    protected CTColor fillColor;
    // Stored and written as given; nothing here parses the path commands.
    @XmlElement(name = "AbbreviatedData", required = true)
    protected String abbreviatedData;
    // Boxed, so an unset flag is left out instead of being written as false.
    @XmlAttribute(name = "Stroke")
    protected Boolean stroke;
    @XmlAttribute(name = "Fill")
    protected Boolean fill;
    // Kept as text; the value is not checked here.
    @XmlAttribute(name = "Rule")
    protected String rule;

    public CTColor getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(CTColor value) {
        this.strokeColor = value;
    }

    public CTColor getFillColor() {
        return fillColor;
    }

    public void setFillColor(CTColor value) {
        this.fillColor = value;
    }

    public String getAbbreviatedData() {
        return abbreviatedData;
    }

    public void setAbbreviatedData(String value) {
        this.abbreviatedData = value;
    }

    public Boolean getStroke() {
        return stroke;
    }

    public void setStroke(Boolean value) {
        this.stroke = value;
    }

    public void setFill(Boolean value) {
        this.fill = value;
    }

    public void setRule(String value) {
        this.rule = value;
    }
}
