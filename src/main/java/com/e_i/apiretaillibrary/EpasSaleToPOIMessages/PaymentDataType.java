/*
 * Binds PaymentDataType, the payment details of a request: five optional child elements written in
 * propOrder sequence and two optional attributes, PaymentType and SplitPaymentFlag. The two
 * attribute getters substitute defaults ("Normal" and false) when the field is null, while the
 * other getters return the fields as stored. JAXB reads the fields directly, so these defaults
 * never appear in marshalled XML.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentDataType", propOrder = {
    "cardAcquisitionReference",
    "requestedValidityDate",
    "instalment",
    "customerOrder",
    "paymentInstrumentData"
})
public class PaymentDataType {
    @XmlElement(name = "CardAcquisitionReference")
    public TransactionIdentificationType cardAcquisitionReference;
    @XmlElement(name = "CustomerOrder")
    public CustomerOrderType customerOrder;
    @XmlElement(name = "Instalment")
    public InstalmentType instalment;
    @XmlElement(name = "PaymentInstrumentData")
    public PaymentInstrumentDataType paymentInstrumentData;
    @XmlAttribute(name = "PaymentType")
    public String paymentType;
    // Held as a raw String, so no date format is checked here.
    @XmlElement(name = "RequestedValidityDate")
    public String requestedValidityDate;
    // A Boolean object rather than a primitive, so an absent attribute stays null instead of
    // reading as false.
    @XmlAttribute(name = "SplitPaymentFlag")
    public Boolean splitPaymentFlag;

    public TransactionIdentificationType getCardAcquisitionReference() {
        return cardAcquisitionReference;
    }

    public CustomerOrderType getCustomerOrder() {
        return customerOrder;
    }

    public InstalmentType getInstalment() {
        return instalment;
    }

    public PaymentInstrumentDataType getPaymentInstrumentData() {
        return paymentInstrumentData;
    }

    // Null yields "Normal", for example for a request unmarshalled without PaymentType. The field
    // stays null, so marshalling it again still omits the attribute.
    public String getPaymentType() {
        if (paymentType == null) {
            return "Normal";
        } else {
            return paymentType;
        }
    }

    public String getRequestedValidityDate() {
        return requestedValidityDate;
    }

    // Null maps to false before unboxing, which avoids a NullPointerException. Because of this a
    // caller cannot tell an absent flag from an explicit false without reading the field.
    public boolean isSplitPaymentFlag() {
        if (splitPaymentFlag == null) {
            return false;
        } else {
            return splitPaymentFlag;
        }
    }

    public void setCardAcquisitionReference(TransactionIdentificationType value) {
        this.cardAcquisitionReference = value;
    }

    public void setCustomerOrder(CustomerOrderType value) {
        this.customerOrder = value;
    }

    public void setInstalment(InstalmentType value) {
        this.instalment = value;
    }

    public void setPaymentInstrumentData(PaymentInstrumentDataType value) {
        this.paymentInstrumentData = value;
    }

    public void setPaymentType(String value) {
        this.paymentType = value;
    }

    public void setRequestedValidityDate(String value) {
        this.requestedValidityDate = value;
    }

    // Takes a Boolean, so passing null removes the attribute from the output.
    public void setSplitPaymentFlag(Boolean value) {
        this.splitPaymentFlag = value;
    }

}
