/*
 * Carries a card reader APDU response for XML binding: a required Response element, optional APDU
 * data and a required status-words attribute. The byte arrays are stored and returned as given.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CardReaderAPDUResponseType", propOrder = {
        "response",
        "apduData"
})
public class CardReaderAPDUResponseType {

    // Listed first in propOrder, so Response is written before APDUData.
    @XmlElement(name = "Response", required = true)
    public ResponseType response;
    @XmlElement(name = "APDUData")
    public byte[] apduData;
    // Bound as base64Binary text like the other byte[] fields; required only marks it mandatory in
    // a generated schema, and the setter accepts null.
    @XmlAttribute(name = "CardStatusWords", required = true)
    public byte[] cardStatusWords;

    public byte[] getAPDUData() {
        return apduData;
    }

    public byte[] getCardStatusWords() {
        return cardStatusWords;
    }

    public ResponseType getResponse() {
        return response;
    }

    public void setAPDUData(byte[] value) {
        this.apduData = value;
    }

    public void setCardStatusWords(byte[] value) {
        this.cardStatusWords = value;
    }

    public void setResponse(ResponseType value) {
        this.response = value;
    }

}
