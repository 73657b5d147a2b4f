/*
 * Loyalty account identifier: the identifier itself is the element's text content, and its
 * attributes say how it was identified, entered and carried.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoyaltyAccountIDType", propOrder = {
        "value"
})
public class LoyaltyAccountIDType {

    @XmlValue
    public String value;
    @XmlAttribute(name = "IdentificationType", required = true)
    public String identificationType;
    // A List bound to an attribute is written as one attribute whose items are joined by spaces,
    // so entries "A" and "B" become EntryMode="A B".
    @XmlAttribute(name = "EntryMode", required = true)
    public List<String> entryMode;
    @XmlAttribute(name = "IdentificationSupport")
    public String identificationSupport;

    // Creates the list on first call and hands back the live list, so callers add entries through
    // it, since there is no setter.
    public List<String> getEntryMode() {
        if (entryMode == null) {
            entryMode = new ArrayList<>();
        }
        return this.entryMode;
    }

    public String getIdentificationSupport() {
        return identificationSupport;
    }

    public void setIdentificationSupport(String value) {
        this.identificationSupport = value;
    }

    public String getIdentificationType() {
        return identificationType;
    }


    public void setIdentificationType(String value) {
        this.identificationType = value;
    }


    public String getValue() {
        return value;
    }


    public void setValue(String value) {
        this.value = value;
    }

}
