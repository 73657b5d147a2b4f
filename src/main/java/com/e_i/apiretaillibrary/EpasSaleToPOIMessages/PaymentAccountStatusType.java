package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly; propOrder writes PaymentInstrumentData, PaymentAcquirerData, then
 * LoyaltyAccountStatus, unlike the field declaration order, so the list, not the field order,
 * controls output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentAccountStatusType", propOrder = {
    "paymentInstrumentData",
    "paymentAcquirerData",
    "loyaltyAccountStatus"
})
public class PaymentAccountStatusType {

    // Currency and CurrentBalance are optional attributes; both may be null, and the getters pass
    // null through without defaults.
    @XmlAttribute(name = "Currency")
    public String currency;
    // BigDecimal keeps the balance's scale as written, so "12.50" stays 12.50 with scale 2 rather
    // than becoming an inexact double.
    @XmlAttribute(name = "CurrentBalance")
    public BigDecimal currentBalance;
    // All three child elements are optional; any may be null after unmarshalling.
    @XmlElement(name = "LoyaltyAccountStatus")
    public LoyaltyAccountStatusType loyaltyAccountStatus;
    @XmlElement(name = "PaymentAcquirerData")
    public PaymentAcquirerDataType paymentAcquirerData;
    @XmlElement(name = "PaymentInstrumentData")
    public PaymentInstrumentDataType paymentInstrumentData;

    /**
     * Gets the value of the currency property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Gets the value of the currentBalance property.
     *
     * @return possible object is {@link BigDecimal }
     *
     */
    public BigDecimal getCurrentBalance() {
        // Null means the attribute was absent; no zero balance is substituted.
        return currentBalance;
    }

    /**
     * Gets the value of the loyaltyAccountStatus property.
     *
     * @return possible object is {@link LoyaltyAccountStatusType }
     *
     */
    public LoyaltyAccountStatusType getLoyaltyAccountStatus() {
        return loyaltyAccountStatus;
    }

    /**
     * Gets the value of the paymentAcquirerData property.
     *
     * @return possible object is {@link PaymentAcquirerDataType }
     *
     */
    public PaymentAcquirerDataType getPaymentAcquirerData() {
        return paymentAcquirerData;
    }

    /**
     * Gets the value of the paymentInstrumentData property.
     *
     * @return possible object is {@link PaymentInstrumentDataType }
     *
     */
    public PaymentInstrumentDataType getPaymentInstrumentData() {
        return paymentInstrumentData;
    }

    /**
     * Sets the value of the currency property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setCurrency(String value) {
        this.currency = value;
    }

    /**
     * Sets the value of the currentBalance property.
     *
     * @param value allowed object is {@link BigDecimal }
     *
     */
    public void setCurrentBalance(BigDecimal value) {
        this.currentBalance = value;
    }

    /**
     * Sets the value of the loyaltyAccountStatus property.
     *
     * @param value allowed object is {@link LoyaltyAccountStatusType }
     *
     */
    public void setLoyaltyAccountStatus(LoyaltyAccountStatusType value) {
        this.loyaltyAccountStatus = value;
    }

    /**
     * Sets the value of the paymentAcquirerData property.
     *
     * @param value allowed object is {@link PaymentAcquirerDataType }
     *
     */
    public void setPaymentAcquirerData(PaymentAcquirerDataType value) {
        this.paymentAcquirerData = value;
    }

    /**
     * Sets the value of the paymentInstrumentData property.
     *
     * @param value allowed object is {@link PaymentInstrumentDataType }
     *
     */
    public void setPaymentInstrumentData(PaymentInstrumentDataType value) {
        this.paymentInstrumentData = value;
    }

}
