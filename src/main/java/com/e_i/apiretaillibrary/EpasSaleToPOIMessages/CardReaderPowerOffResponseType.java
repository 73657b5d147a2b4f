/*
 * Wraps the single required Response element of a card reader power-off response for XML binding.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CardReaderPowerOffResponseType", propOrder = {
    "response"
})
public class CardReaderPowerOffResponseType {

    // Marked required, which affects a generated schema only; the setter accepts null and then no
    // Response element is written.
    @XmlElement(name = "Response", required = true)
    public ResponseType response;

    public ResponseType getResponse() {
        return response;
    }

    public void setResponse(ResponseType value) {
        this.response = value;
    }

}
