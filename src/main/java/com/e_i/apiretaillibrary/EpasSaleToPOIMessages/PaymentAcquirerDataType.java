/*
 * Binds PaymentAcquirerDataType: the acquirer, POI and merchant identifiers as XML attributes, and
 * the acquirer transaction ID and approval code as child elements emitted in propOrder sequence.
 * Every accessor is a plain pass-through with no defaults, so absent values come back as null.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentAcquirerDataType", propOrder = {
    "acquirerTransactionID",
    "approvalCode"
})
public class PaymentAcquirerDataType {
    @XmlAttribute(name = "AcquirerID")
    public String acquirerID;
    // AcquirerPOIID and MerchantID are the attributes flagged required. The setters still accept
    // null, so callers must fill both before marshalling.
    @XmlAttribute(name = "AcquirerPOIID", required = true)
    public String acquirerPOIID;
    // Unlike ApprovalCode, which is plain text, this element carries a nested
    // TransactionIdentificationType.
    @XmlElement(name = "AcquirerTransactionID")
    public TransactionIdentificationType acquirerTransactionID;
    @XmlElement(name = "ApprovalCode")
    public String approvalCode;
    @XmlAttribute(name = "MerchantID", required = true)
    public String merchantID;

    public String getAcquirerID() {
        return acquirerID;
    }

    public String getAcquirerPOIID() {
        return acquirerPOIID;
    }

    public TransactionIdentificationType getAcquirerTransactionID() {
        return acquirerTransactionID;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public void setAcquirerID(String value) {
        this.acquirerID = value;
    }

    public void setAcquirerPOIID(String value) {
        this.acquirerPOIID = value;
    }

    public void setAcquirerTransactionID(TransactionIdentificationType value) {
        this.acquirerTransactionID = value;
    }

    public void setApprovalCode(String value) {
        this.approvalCode = value;
    }

    public void setMerchantID(String value) {
        this.merchantID = value;
    }
}
