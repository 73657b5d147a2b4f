/*
 * Binds PaymentRequestType: required SaleData and PaymentTransaction, optional PaymentData, then
 * any number of LoyaltyData elements, written in that order. The single elements have setters,
 * while the repeated LoyaltyData can be filled only through its getter.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentRequestType", propOrder = {
    "saleData",
    "paymentTransaction",
    "paymentData",
    "loyaltyData"
})
public class PaymentRequestType {
    // Each list entry becomes one LoyaltyData element, so both a null list and an empty list
    // produce none.
    @XmlElement(name = "LoyaltyData")
    public List<LoyaltyDataType> loyaltyData;
    @XmlElement(name = "PaymentData")
    public PaymentDataType paymentData;
    @XmlElement(name = "PaymentTransaction", required = true)
    public PaymentTransactionType paymentTransaction;
    @XmlElement(name = "SaleData", required = true)
    public SaleDataType saleData;

    // Creates the list lazily and returns the live list. Adding to this list is the only way
    // loyalty entries get into the request.
    public List<LoyaltyDataType> getLoyaltyData() {
        if (loyaltyData == null) {
            loyaltyData = new ArrayList<LoyaltyDataType>();
        }
        return this.loyaltyData;
    }

    public PaymentDataType getPaymentData() {
        return paymentData;
    }

    public PaymentTransactionType getPaymentTransaction() {
        return paymentTransaction;
    }

    public SaleDataType getSaleData() {
        return saleData;
    }

    public void setPaymentData(PaymentDataType value) {
        this.paymentData = value;
    }

    public void setPaymentTransaction(PaymentTransactionType value) {
        this.paymentTransaction = value;
    }

    public void setSaleData(SaleDataType value) {
        this.saleData = value;
    }

}
