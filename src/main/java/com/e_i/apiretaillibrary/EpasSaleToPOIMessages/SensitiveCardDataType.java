/*
 * Carries card details for XML exchange. The card sequence number, expiry date and PAN travel as
 * attributes on the element, while zero or more TrackData children are kept in a list.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensitiveCardDataType", propOrder = {"trackData"})
public class SensitiveCardDataType {
    @XmlAttribute(name = "CardSeqNumb")
    public String cardSeqNumb;
    @XmlAttribute(name = "ExpiryDate")
    public String expiryDate;
    // Each list entry becomes one TrackData child element. A null list and an empty list both
    // marshal as no TrackData elements.
    @XmlElement(name = "TrackData")
    public List<TrackDataType> trackData;
    @XmlAttribute(name = "PAN")
    public String pan;

    public String getCardSeqNumb() {
        return this.cardSeqNumb;
    }

    public void setCardSeqNumb(String cardSeqNumb) {
        this.cardSeqNumb = cardSeqNumb;
    }

    public String getExpiryDate() {
        return this.expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    // Creates the list on first call and returns the live list. There is no setter, so callers
    // add, remove or clear entries through this reference.
    public List<TrackDataType> getTrackData() {
        if (this.trackData == null) {
            this.trackData = new ArrayList<>();
        }
        return this.trackData;
    }

    public String getPAN() {
        return this.pan;
    }

    public void setPAN(String pan) {
        this.pan = pan;
    }
}
