/*
 * Represents a sound element whose text content is the value field, with Language, ReferenceID and
 * SoundFormat carried as attributes.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SoundContentType", propOrder = {"value"})
public class SoundContentType {
    @XmlAttribute(name = "Language")
    public String language;
    @XmlAttribute(name = "ReferenceID")
    public String referenceID;
    // SoundFormat is kept as a free string rather than a SoundFormatEnumeration, so no check ties
    // it to SoundRef, MessageRef or Text. Callers can fill it with SoundFormatEnumeration.value().
    @XmlAttribute(name = "SoundFormat")
    public String soundFormat;
    // XmlValue makes this field the element's text body. That is why it is the only entry in
    // propOrder, since attributes have no order there.
    @XmlValue
    public String value;

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getReferenceID() {
        return this.referenceID;
    }

    public void setReferenceID(String referenceID) {
        this.referenceID = referenceID;
    }

    public String getSoundFormat() {
        return this.soundFormat;
    }

    public void setSoundFormat(String soundFormat) {
        this.soundFormat = soundFormat;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
