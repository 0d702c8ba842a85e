/*
 * JAXB type for one action: a required Event attribute and optional child elements. A child
 * element is written only when its field is set, in the fixed order Region, Goto, URI, Sound,
 * Movie.
 */
package org.ofdspec;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 动作：触发事件、作用区域，以及跳转、链接、声音或视频之一
 */
@XmlType(propOrder = {"region", "_goto", "uri", "sound", "movie"})
public class CTAction {
    @XmlElement(name = "Region")
    protected CTRegion region;
    // Named _goto because goto is a reserved word in Java. propOrder refers to this field name,
    // while the XML element stays Goto.
    @XmlElement(name = "Goto")
    protected Goto _goto;
    @XmlElement(name = "URI")
    protected URI uri;
    @XmlElement(name = "Sound")
    protected Sound sound;
    @XmlElement(name = "Movie")
    protected Movie movie;
    // An attribute, so it takes no place in propOrder. If left null, it is omitted from the
    // output.
    @XmlAttribute(name = "Event", required = true)
    protected String event;

    public CTRegion getRegion() {
        return region;
    }

    public void setRegion(CTRegion value) {
        this.region = value;
    }

    public Goto getGoto() {
        return _goto;
    }

    public void setGoto(Goto value) {
        this._goto = value;
    }

    public URI getURI() {
        return uri;
    }

    public void setURI(URI value) {
        this.uri = value;
    }

    public Sound getSound() {
        return sound;
    }

    public void setSound(Sound value) {
        this.sound = value;
    }

    public Movie getMovie() {
        return movie;
    }

    public void setMovie(Movie value) {
        this.movie = value;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String value) {
        this.event = value;
    }
}
