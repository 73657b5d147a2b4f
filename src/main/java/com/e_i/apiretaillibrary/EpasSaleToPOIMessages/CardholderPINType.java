/*
 * Holds cardholder PIN input for XML binding: a required encrypted PIN block element plus a
 * required format attribute and an optional additional input attribute, all stored as given.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CardholderPINType", propOrder = {
    "encrPINBlock"
})
public class CardholderPINType {

    // The PIN block is carried as a ContentInformationType, so it uses the same content wrappers
    // as other protected data in this package.
    @XmlElement(name = "EncrPINBlock", required = true)
    public ContentInformationType encrPINBlock;
    @XmlAttribute(name = "PINFormat", required = true)
    public String pinFormat;
    // Optional; a null value leaves the attribute out of the XML.
    @XmlAttribute(name = "AdditionalInput")
    public String additionalInput;

    public String getAdditionalInput() {
        return additionalInput;
    }

    public ContentInformationType getEncrPINBlock() {
        return encrPINBlock;
    }

    public String getPINFormat() {
        return pinFormat;
    }

    public void setAdditionalInput(String value) {
        this.additionalInput = value;
    }

    public void setEncrPINBlock(ContentInformationType value) {
        this.encrPINBlock = value;
    }

    public void setPINFormat(String value) {
        this.pinFormat = value;
    }

}
