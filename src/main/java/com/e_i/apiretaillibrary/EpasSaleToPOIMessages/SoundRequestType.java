package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds through its fields, not its getters, so a default applied in a getter never reaches the
 * marshalled XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SoundRequestType", propOrder = {
    "soundContent"
})
public class SoundRequestType {

    // Required only in the generated schema; without schema validation a missing element
    // unmarshals as null.
    @XmlElement(name = "SoundContent", required = true)
    public SoundContentType soundContent;
    // Left null when the attribute is absent, and the XML then omits it even though the getter
    // reports a default.
    @XmlAttribute(name = "ResponseMode")
    public String responseMode;
    @XmlAttribute(name = "SoundAction", required = true)
    public String soundAction;
    // No range is checked here; any integer, including a negative or very large one, is kept as
    // given.
    @XmlAttribute(name = "SoundVolume")
    public BigInteger soundVolume;

    /**
     * Gets the value of the soundContent property.
     * 
     * @return
     *     possible object is
     *     {@link SoundContentType }
     *     
     */
    public SoundContentType getSoundContent() {
        return soundContent;
    }

    /**
     * Sets the value of the soundContent property.
     * 
     * @param value
     *     allowed object is
     *     {@link SoundContentType }
     *     
     */
    public void setSoundContent(SoundContentType value) {
        this.soundContent = value;
    }

    /**
     * Gets the value of the responseMode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getResponseMode() {
        // An absent attribute reads as "NotRequired", but the field stays null, so marshalling
        // still omits it.
        if (responseMode == null) {
            return "NotRequired";
        } else {
            return responseMode;
        }
    }

    /**
     * Sets the value of the responseMode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setResponseMode(String value) {
        this.responseMode = value;
    }

    /**
     * Gets the value of the soundAction property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSoundAction() {
        return soundAction;
    }

    /**
     * Sets the value of the soundAction property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSoundAction(String value) {
        this.soundAction = value;
    }

    /**
     * Gets the value of the soundVolume property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getSoundVolume() {
        return soundVolume;
    }

    /**
     * Sets the value of the soundVolume property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setSoundVolume(BigInteger value) {
        this.soundVolume = value;
    }

}
