/*
 * Abstract JAXB base for graphic elements such as CTImage. It binds an optional Clips element and
 * the attributes Boundary, CTM, line cap, join and width, miter limit, dash settings and Alpha.
 * Optional numeric attributes use wrapper types, so a null leaves the attribute out of the output.
 * Several fields have setters only.
 */
package org.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * 图元的公共属性：外接矩形、变换矩阵、线型、透明度与裁剪区
 */
public abstract class CTGraphicUnit {
    @XmlElement(name = "Clips")
    protected Clips clips;
    /**
     * The only required attribute. It is a String, so its text format is set by whoever calls
     * setBoundary.
     */
    @XmlAttribute(name = "Boundary", required = true)
    protected String boundary;
    @XmlAttribute(name = "CTM")
    protected String ctm;
    /**
     * Double rather than double, so a null line width, like a null miter limit or dash offset, is
     * omitted instead of being written as 0.
     */
    @XmlAttribute(name = "LineWidth")
    protected Double lineWidth;
    @XmlAttribute(name = "Cap")
    protected String cap;
    @XmlAttribute(name = "Join")
    protected String join;
    @XmlAttribute(name = "MiterLimit")
    protected Double miterLimit;
    @XmlAttribute(name = "DashOffset")
    protected Double dashOffset;
    @XmlAttribute(name = "DashPattern")
    protected String dashPattern;
    /**
     * Integer, so Alpha appears only when set.
     */
    @XmlAttribute(name = "Alpha")
    protected Integer alpha;

    public void setClips(Clips value) {
        this.clips = value;
    }

    public String getBoundary() {
        return boundary;
    }

    public void setBoundary(String value) {
        this.boundary = value;
    }

    public void setCTM(String value) {
        this.ctm = value;
    }

    public Double getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(Double value) {
        this.lineWidth = value;
    }

    public void setCap(String value) {
        this.cap = value;
    }

    public void setJoin(String value) {
        this.join = value;
    }

    public Double getMiterLimit() {
        return miterLimit;
    }

    public void setMiterLimit(Double value) {
        this.miterLimit = value;
    }

    public void setDashOffset(Double value) {
        this.dashOffset = value;
    }

    public void setDashPattern(String value) {
        this.dashPattern = value;
    }

    public Integer getAlpha() {
        return alpha;
    }

    public void setAlpha(Integer value) {
        this.alpha = value;
    }

    /**
     * Wrapper for the Clip list, which starts empty and is filled through getClip since there is
     * no setter.
     */
    public static class Clips {
        @XmlElement(name = "Clip", required = true)
        protected List<CTClip> clip = new ArrayList<>();

        public List<CTClip> getClip() {
            return clip;
        }
    }
}
