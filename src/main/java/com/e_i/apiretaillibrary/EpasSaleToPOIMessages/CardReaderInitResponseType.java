/*
 * Holds a card reader initialisation response for XML binding: a required Response, any number of
 * TrackData elements, optional ICC reset data and an EntryMode list attribute. The two list
 * properties are created lazily by their getters and have no setters.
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
@XmlType(name = "CardReaderInitResponseType", propOrder = {
        "response",
        "trackData",
        "iccResetData"
})
public class CardReaderInitResponseType {

    @XmlElement(name = "Response", required = true)
    public ResponseType response;
    // Each list entry becomes one TrackData element, in list order.
    @XmlElement(name = "TrackData")
    public List<TrackDataType> trackData;
    @XmlElement(name = "ICCResetData")
    public ICCResetDataType iccResetData;
    // Written as a single space-separated attribute value.
    @XmlAttribute(name = "EntryMode")
    public List<String> entryMode;

    // Never returns null; returns the live list so additions are marshalled.
    public List<String> getEntryMode() {
        if (entryMode == null) {
            entryMode = new ArrayList();
        }
        return this.entryMode;
    }

    public ICCResetDataType getICCResetData() {
        return iccResetData;
    }

    public ResponseType getResponse() {
        return response;
    }

    // Lazily created live list; with no TrackData in the input this is empty rather than null.
    public List<TrackDataType> getTrackData() {
        if (trackData == null) {
            trackData = new ArrayList();
        }
        return this.trackData;
    }

    public void setICCResetData(ICCResetDataType value) {
        this.iccResetData = value;
    }

    public void setResponse(ResponseType value) {
        this.response = value;
    }

}
