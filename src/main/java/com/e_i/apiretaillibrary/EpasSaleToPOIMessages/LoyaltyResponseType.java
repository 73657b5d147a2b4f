/*
 * Loyalty reply bound to XML: required response, sale data and POI data, then repeatable loyalty
 * result and payment receipt elements, written in the propOrder sequence. Single-valued parts have
 * getter and setter pairs, while the two lists are reached only through lazy getters.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// LoyaltyResponseType Complex Type
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoyaltyResponseType", propOrder = {
        "response",
        "saleData",
        "poiData",
        "loyaltyResult",
        "paymentReceipt"
})
public class LoyaltyResponseType {

    // Required elements are not checked here, so a reply missing one leaves that field null.
    @XmlElement(name = "Response", required = true)
    public ResponseType response;
    @XmlElement(name = "SaleData", required = true)
    public SaleDataType saleData;
    @XmlElement(name = "POIData", required = true)
    public POIDataType poiData;
    @XmlElement(name = "LoyaltyResult")
    public List<LoyaltyResultType> loyaltyResult;
    @XmlElement(name = "PaymentReceipt")
    public List<PaymentReceiptType> paymentReceipt;

    // The first call replaces null with an empty list and returns the live list. Callers add to
    // it, since no setter exists.
    public List<LoyaltyResultType> getLoyaltyResult() {
        if (loyaltyResult == null) {
            loyaltyResult = new ArrayList<>();
        }
        return this.loyaltyResult;
    }

    /**
     * Gets the value of the pOIData property.
     *
     * @return possible object is
     * {@link POIDataType }
     */
    public POIDataType getPOIData() {
        return poiData;
    }

    public void setPOIData(POIDataType value) {
        this.poiData = value;
    }

    // Same lazy pattern as getLoyaltyResult, so an absent PaymentReceipt reads as an empty list
    // rather than null.
    public List<PaymentReceiptType> getPaymentReceipt() {
        if (paymentReceipt == null) {
            paymentReceipt = new ArrayList<>();
        }
        return this.paymentReceipt;
    }

    public ResponseType getResponse() {
        return response;
    }

    public void setResponse(ResponseType value) {
        this.response = value;
    }

    public SaleDataType getSaleData() {
        return saleData;
    }

    public void setSaleData(SaleDataType value) {
        this.saleData = value;
    }
}
