package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a single Response element, which propOrder fixes as the only child.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SoundResponseType", propOrder = {
    "response"
})
public class SoundResponseType {

    // Required only in the schema; an unvalidated document without it leaves this null.
    @XmlElement(name = "Response", required = true)
    public ResponseType response;

    /**
     * Gets the value of the response property.
     * 
     * @return
     *     possible object is
     *     {@link ResponseType }
     *     
     */
    public ResponseType getResponse() {
        return response;
    }

    /**
     * Sets the value of the response property.
     * 
     * @param value
     *     allowed object is
     *     {@link ResponseType }
     *     
     */
    public void setResponse(ResponseType value) {
        this.response = value;
    }

}
