/*
 * Binds PaymentAccountReqType: an optional AccountType attribute, plus optional card-acquisition
 * reference and payment-instrument elements written in propOrder sequence.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentAccountReqType", propOrder = {
    "cardAcquisitionReference",
    "paymentInstrumentData"
})
public class PaymentAccountReqType {
    @XmlAttribute(name = "AccountType")
    public String accountType;
    @XmlElement(name = "CardAcquisitionReference")
    public TransactionIdentificationType cardAcquisitionReference;
    @XmlElement(name = "PaymentInstrumentData")
    public PaymentInstrumentDataType paymentInstrumentData;

    // Reports "Default" when no account type was set or read, but the field stays null. With field
    // access the attribute is therefore still left out when marshalling, and a caller comparing
    // the result to "Default" cannot tell an explicit value from an absent one.
    public String getAccountType() {
        if (accountType == null) {
            return "Default";
        } else {
            return accountType;
        }
    }

    public TransactionIdentificationType getCardAcquisitionReference() {
        return cardAcquisitionReference;
    }

    public PaymentInstrumentDataType getPaymentInstrumentData() {
        return paymentInstrumentData;
    }

    public void setAccountType(String value) {
        this.accountType = value;
    }

    public void setCardAcquisitionReference(TransactionIdentificationType value) {
        this.cardAcquisitionReference = value;
    }

    public void setPaymentInstrumentData(PaymentInstrumentDataType value) {
        this.paymentInstrumentData = value;
    }
}
