package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

//LoyaltyAcquirerDataType Complex Type
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoyaltyAcquirerDataType", propOrder = {
        "approvalCode",
        "loyaltyTransactionID"
})
public class LoyaltyAcquirerDataType {

    // LoyaltyAcquirerID and HostReconciliationID are attributes, so they are not in propOrder.
    // Both are optional and written only when non-null.
    @XmlAttribute(name = "LoyaltyAcquirerID")
    public String loyaltyAcquirerID;
    @XmlAttribute(name = "HostReconciliationID")
    public String hostReconciliationID;
    // Optional element. propOrder emits it before LoyaltyTransactionID, and reordering that list
    // changes the output order.
    @XmlElement(name = "ApprovalCode")
    public String approvalCode;
    // Optional nested transaction identifier. It is omitted when null.
    @XmlElement(name = "LoyaltyTransactionID")
    public TransactionIdentificationType loyaltyTransactionID;

    public String getApprovalCode() {
        return approvalCode;
    }

    /**
     * Sets the value of the approvalCode property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setApprovalCode(String value) {
        this.approvalCode = value;
    }

    public String getHostReconciliationID() {
        return hostReconciliationID;
    }

    /**
     * Sets the value of the hostReconciliationID property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setHostReconciliationID(String value) {
        this.hostReconciliationID = value;
    }

    public String getLoyaltyAcquirerID() {
        return loyaltyAcquirerID;
    }

    /**
     * Sets the value of the loyaltyAcquirerID property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLoyaltyAcquirerID(String value) {
        this.loyaltyAcquirerID = value;
    }

    public TransactionIdentificationType getLoyaltyTransactionID() {
        return loyaltyTransactionID;
    }

    public void setLoyaltyTransactionID(TransactionIdentificationType value) {
        this.loyaltyTransactionID = value;
    }

}
