/*
 * Binds PaymentInstrumentDataType: a required PaymentInstrumentType attribute and optional card,
 * check and mobile elements emitted in that order. No code here ties the attribute to which
 * element is filled, so a caller that sets PaymentInstrumentType must also set the matching
 * element. Every accessor is a plain pass-through.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentInstrumentDataType", propOrder = {
    "cardData",
    "checkData",
    "mobileData"
})
public class PaymentInstrumentDataType {
    @XmlElement(name = "CardData")
    public CardDataType cardData;
    @XmlElement(name = "CheckData")
    public CheckDataType checkData;
    @XmlElement(name = "MobileData")
    public MobileDataType mobileData;
    // Kept as a String rather than PaymentInstrumentTypeEnumeration, so any text passes through
    // unchecked.
    @XmlAttribute(name = "PaymentInstrumentType", required = true)
    public String paymentInstrumentType;

    public CardDataType getCardData() {
        return cardData;
    }

    public CheckDataType getCheckData() {
        return checkData;
    }

    public MobileDataType getMobileData() {
        return mobileData;
    }

    public String getPaymentInstrumentType() {
        return paymentInstrumentType;
    }

    public void setCardData(CardDataType value) {
        this.cardData = value;
    }

    public void setCheckData(CheckDataType value) {
        this.checkData = value;
    }

    public void setMobileData(MobileDataType value) {
        this.mobileData = value;
    }

    public void setPaymentInstrumentType(String value) {
        this.paymentInstrumentType = value;
    }
}
