/*
 * Carries the outcome of an operation as plain strings bound through public fields. These are a
 * required Result attribute, an optional ErrorCondition attribute and an optional
 * AdditionalResponse text element.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseType", propOrder = {
    "additionalResponse"
})

public class ResponseType {

    @XmlElement(name = "AdditionalResponse")
    public String additionalResponse;
    // Held as text rather than as a ResultEnumeration. ResultEnumeration.fromValue turns
    // "Success", "Failure" or "Partial" into a constant and throws on anything else.
    @XmlAttribute(name = "Result", required = true)
    public String result;
    // JAXB omits null attributes, so an unset error condition produces no ErrorCondition attribute
    // at all.
    @XmlAttribute(name = "ErrorCondition")
    public String errorCondition;

    /**
     * Gets the value of the additionalResponse property.
     * 
     */
    public String getAdditionalResponse() {
        return additionalResponse;
    }

    /**
     * Gets the value of the result property.
     * 
     */
    public String getResult() {
        return result;
    }

    /**
     * Gets the value of the errorCondition property.
     * 
     */
    public String getErrorCondition() {
        return errorCondition;
    }

    public void setAdditionalResponse(String value) {
        this.additionalResponse = value;
    }

    public void setErrorCondition(String value) {
        this.errorCondition = value;
    }

    public void setResult(String value) {
        this.result = value;
    }

}
