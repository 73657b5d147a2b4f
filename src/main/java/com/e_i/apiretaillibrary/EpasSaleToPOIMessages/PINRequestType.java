/*
 * Describes a PIN entry request as a JAXB-bound object with field access: an optional
 * CardholderPIN child element and a set of attributes. Apart from MaxWaitingTime, each attribute
 * is held as a plain string. The getters return fields untouched and the setters store without
 * checks, so no default is applied to an absent attribute.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Contient le type de demande PIN et les parametres de la saisie
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PINRequestType", propOrder = {"cardholderPIN"})
public class PINRequestType {

    @XmlElement(name = "CardholderPIN")
    public CardholderPINType cardholderPIN;
    // The attribute shares the class name. It holds text such as "PINEnter" from
    // PINRequestTypeEnumeration.value(). Converting it back with fromValue throws
    // IllegalArgumentException for any text outside the three listed values.
    @XmlAttribute(name = "PINRequestType", required = true)
    public String pinRequestType;
    @XmlAttribute(name = "PINFormat")
    public String pinFormat;
    // A BigInteger maps to an unbounded xs:integer, so any size of whole number round-trips; null
    // leaves the attribute out.
    @XmlAttribute(name = "MaxWaitingTime")
    public BigInteger maxWaitingTime;
    @XmlAttribute(name = "PINVerifMethod")
    public String pinVerifMethod;
    @XmlAttribute(name = "PINEncAlgorithm")
    public String pinEncAlgorithm;
    @XmlAttribute(name = "KeyReference")
    public String keyReference;
    @XmlAttribute(name = "AdditionalInput")
    public String additionalInput;

    public String getAdditionalInput() {
        return additionalInput;
    }

    // This is the only child element in propOrder; every other value here travels as an attribute.
    public CardholderPINType getCardholderPIN() {
        return cardholderPIN;
    }

    public String getKeyReference() {
        return keyReference;
    }

    public BigInteger getMaxWaitingTime() {
        return maxWaitingTime;
    }

    public String getPINEncAlgorithm() {
        return pinEncAlgorithm;
    }

    public String getPINFormat() {
        return pinFormat;
    }

    public String getPINRequestType() {
        return pinRequestType;
    }

    public String getPINVerifMethod() {
        return pinVerifMethod;
    }

    public void setAdditionalInput(String value) {
        this.additionalInput = value;
    }

    public void setCardholderPIN(CardholderPINType cardholderPIN) {
        this.cardholderPIN = cardholderPIN;
    }

    public void setKeyReference(String value) {
        this.keyReference = value;
    }

    public void setMaxWaitingTime(BigInteger value) {
        this.maxWaitingTime = value;
    }

    public void setPINEncAlgorithm(String value) {
        this.pinEncAlgorithm = value;
    }

    public void setPINFormat(String value) {
        this.pinFormat = value;
    }

    // Stores the text as given; passing "PinEnter" instead of "PINEnter" is accepted here and only
    // fails if later passed to fromValue.
    public void setPINRequestType(String value) {
        this.pinRequestType = value;
    }

    public void setPINVerifMethod(String value) {
        this.pinVerifMethod = value;
    }

}
