/*
 * Binds PaymentResponseType, the reply to a payment: required Response, SaleData and POIData, an
 * optional PaymentResult, and three repeated element groups. Elements are written in propOrder
 * sequence, not field order. The lists have no setters; their getters create an empty list on the
 * first call and return it live, so callers read or append receipts, loyalty results and orders
 * through them.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentResponseType", propOrder = {
    "response",
    "saleData",
    "poiData",
    "paymentResult",
    "loyaltyResult",
    "paymentReceipt",
    "customerOrder"
})
public class PaymentResponseType {
    // Fields are declared alphabetically, and XML order comes only from propOrder. Reordering the
    // fields changes nothing on the wire, but editing propOrder does.
    @XmlElement(name = "CustomerOrder")
    public List<CustomerOrderType> customerOrder;
    @XmlElement(name = "LoyaltyResult")
    public List<LoyaltyResultType> loyaltyResult;
    @XmlElement(name = "PaymentReceipt")
    public List<PaymentReceiptType> paymentReceipt;
    @XmlElement(name = "PaymentResult")
    public PaymentResultType paymentResult;
    @XmlElement(name = "POIData", required = true)
    public POIDataType poiData;
    @XmlElement(name = "Response", required = true)
    public ResponseType response;
    @XmlElement(name = "SaleData", required = true)
    public SaleDataType saleData;

    // Once this has run, an absent CustomerOrder and an empty list look the same.
    public List<CustomerOrderType> getCustomerOrder() {
        if (customerOrder == null) {
            customerOrder = new ArrayList<CustomerOrderType>();
        }
        return this.customerOrder;
    }

    public List<LoyaltyResultType> getLoyaltyResult() {
        if (loyaltyResult == null) {
            loyaltyResult = new ArrayList<LoyaltyResultType>();
        }
        return this.loyaltyResult;
    }

    public POIDataType getPOIData() {
        return poiData;
    }

    // Each entry marshals as its own PaymentReceipt element in list order, so one response can
    // carry several receipts.
    public List<PaymentReceiptType> getPaymentReceipt() {
        if (paymentReceipt == null) {
            paymentReceipt = new ArrayList<PaymentReceiptType>();
        }
        return this.paymentReceipt;
    }

    public PaymentResultType getPaymentResult() {
        return paymentResult;
    }

    public ResponseType getResponse() {
        return response;
    }

    public SaleDataType getSaleData() {
        return saleData;
    }

    public void setPOIData(POIDataType value) {
        this.poiData = value;
    }

    public void setPaymentResult(PaymentResultType value) {
        this.paymentResult = value;
    }

    public void setResponse(ResponseType value) {
        this.response = value;
    }

    public void setSaleData(SaleDataType value) {
        this.saleData = value;
    }

}
