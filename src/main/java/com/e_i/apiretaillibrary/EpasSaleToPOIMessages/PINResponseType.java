/*
 * Carries the reply to a PIN request as a JAXB-bound object: a required Response element followed
 * by an optional CardholderPIN, in that order per propOrder.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Contient la reponse et le PIN du porteur
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PINResponseType", propOrder = {"response", "cardholderPIN"})
public class PINResponseType {

    @XmlElement(name = "Response", required = true)
    public ResponseType response;
    // May stay null, in which case no CardholderPIN element is written.
    @XmlElement(name = "CardholderPIN")
    public CardholderPINType cardholderPIN;

    public CardholderPINType getCardholderPIN() {
        return cardholderPIN;
    }

    public ResponseType getResponse() {
        return response;
    }

    public void setCardholderPIN(CardholderPINType cardholderPIN) {
        this.cardholderPIN = cardholderPIN;
    }

    public void setResponse(ResponseType response) {
        this.response = response;
    }

}
