package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a payment, loyalty or reversal request. The three fields are independent and optional, and
 * nothing here stops more than one from being set. Each one that is set is written in propOrder
 * sequence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionToPerformType", propOrder = {
        "paymentRequest",
        "loyaltyRequest",
        "reversalRequest"
})
public class TransactionToPerformType {

    @XmlElement(name = "PaymentRequest")
    public PaymentRequestType paymentRequest;
    @XmlElement(name = "LoyaltyRequest")
    public LoyaltyRequestType loyaltyRequest;
    @XmlElement(name = "ReversalRequest")
    public ReversalRequestType reversalRequest;

    /**
     * Gets the value of the loyaltyRequest property.
     *
     * @return possible object is
     */
    public LoyaltyRequestType getLoyaltyRequest() {
        return loyaltyRequest;
    }

    /**
     * Sets the value of the loyaltyRequest property.
     *
     * @param value allowed object is
     */
    public void setLoyaltyRequest(LoyaltyRequestType value) {
        this.loyaltyRequest = value;
    }

    /**
     * Gets the value of the paymentRequest property.
     *
     * @return possible object is
     */
    public PaymentRequestType getPaymentRequest() {
        return paymentRequest;
    }

    /**
     * Sets the value of the paymentRequest property.
     *
     * @param value allowed object is
     */
    public void setPaymentRequest(PaymentRequestType value) {
        this.paymentRequest = value;
    }

    /**
     * Gets the value of the reversalRequest property.
     *
     * @return possible object is
     */
    public ReversalRequestType getReversalRequest() {
        return reversalRequest;
    }

    /**
     * Sets the value of the reversalRequest property.
     *
     * @param value allowed object is
     */
    public void setReversalRequest(ReversalRequestType value) {
        this.reversalRequest = value;
    }

}
