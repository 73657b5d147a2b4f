package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The track data is this element's text content; format and number travel as attributes, so value
 * is the only entry in propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TrackDataType", propOrder = {
        "value"
})
public class TrackDataType {

    @XmlAttribute(name = "TrackFormat")
    public String trackFormat;
    @XmlAttribute(name = "TrackNumb")
    public Integer trackNumb;
    @XmlValue
    public String value;

    /**
     * Gets the value of the trackFormat property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTrackFormat() {
        // A missing TrackFormat reads as "ISO", but the field stays null, so marshalling still
        // leaves the attribute out.
        if (trackFormat == null) {
            return "ISO";
        } else {
            return trackFormat;
        }
    }

    /**
     * Sets the value of the trackFormat property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setTrackFormat(String value) {
        this.trackFormat = value;
    }

    /**
     * Gets the value of the trackNumb property.
     *
     * @return the track number, 2 if not set
     */
    public int getTrackNumb() {
        // An unset TrackNumb reads as 2; the field stays null, so the attribute is still omitted
        // on output.
        if (trackNumb == null) {
            return 2;
        } else {
            return trackNumb;
        }
    }

    /**
     * Sets the value of the trackNumb property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setTrackNumb(Integer value) {
        this.trackNumb = value;
    }

    /**
     * Gets the value of the value property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setValue(String value) {
        this.value = value;
    }

}
