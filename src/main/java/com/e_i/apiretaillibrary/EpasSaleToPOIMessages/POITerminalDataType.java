/*
 * Holds the terminal description for the POITerminalDataType XML type: a capability list and an
 * optional profile as child elements, and the serial number and environment as attributes. Field
 * access means JAXB reads and writes the public fields directly, so the getters and setters serve
 * only Java callers.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "POITerminalDataType", propOrder = {
    "poiCapabilities",
    "poiProfile"
})
public class POITerminalDataType {

    // @XmlList maps the whole list to one POICapabilities element whose text is the entries
    // separated by whitespace, so an entry that contains a space comes back as two entries when
    // read.
    @XmlList
    @XmlElement(name = "POICapabilities", required = true)
    public List<String> poiCapabilities;
    @XmlElement(name = "POIProfile")
    public POIProfileType poiProfile;
    @XmlAttribute(name = "POISerialNumber", required = true)
    public String poiSerialNumber;
    @XmlAttribute(name = "TerminalEnvironment", required = true)
    public String terminalEnvironment;

    // Creates the list on the first call and returns the live list, not a copy. There is no
    // setter, so callers add capabilities through this list.
    public List<String> getPOICapabilities() {
        if (poiCapabilities == null) {
            poiCapabilities = new ArrayList<String>();
        }
        return this.poiCapabilities;
    }

    public POIProfileType getPOIProfile() {
        return poiProfile;
    }

    public String getPOISerialNumber() {
        return poiSerialNumber;
    }

    public String getTerminalEnvironment() {
        return terminalEnvironment;
    }

    public void setPOIProfile(POIProfileType value) {
        this.poiProfile = value;
    }

    public void setPOISerialNumber(String value) {
        this.poiSerialNumber = value;
    }

    public void setTerminalEnvironment(String value) {
        this.terminalEnvironment = value;
    }
}
