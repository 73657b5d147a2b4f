/*
 * Describes a request to reverse an earlier transaction. It holds a required
 * OriginalPOITransaction element, an optional CustomerOrderID element, and attributes for sale
 * reference, reversal reason, reversed amount and acquirer data. JAXB binds the public fields
 * directly, writes elements in propOrder, and leaves out any null field. The accessors only read
 * and replace fields.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReversalRequestType", propOrder = {
    "originalPOITransaction",
    "customerOrderID"
})
public class ReversalRequestType {

    // Identifies the transaction being reversed. It is required in the schema, yet if left null
    // the message is written without this element.
    @XmlElement(name = "OriginalPOITransaction", required = true)
    public OriginalPOITransactionType originalPOITransaction;
    @XmlElement(name = "CustomerOrderID")
    public CustomerOrderType customerOrderID;
    @XmlAttribute(name = "SaleReferenceID")
    public String saleReferenceID;
    // Kept as text. ReversalReasonEnumeration.fromValue maps values such as "CustCancel" to
    // constants and throws on unknown ones.
    @XmlAttribute(name = "ReversalReason", required = true)
    public String reversalReason;
    // BigDecimal keeps the amount exact in decimal, so an amount such as 12.50 keeps its scale
    // instead of passing through a binary double. A null amount leaves the attribute out.
    @XmlAttribute(name = "ReversedAmount")
    public BigDecimal reversedAmount;
    @XmlAttribute(name = "SaleToAcquirerData")
    public String saleToAcquirerData;

    /**
     * Gets the value of the originalPOITransaction property.
     * 
     */
    public OriginalPOITransactionType getOriginalPOITransaction() {
        return originalPOITransaction;
    }

    /**
     * Gets the value of the customerOrderID property.
     * 
     */
    public CustomerOrderType getCustomerOrderID() {
        return customerOrderID;
    }

    /**
     * Gets the value of the saleReferenceID property.
     * 
     */
    public String getSaleReferenceID() {
        return saleReferenceID;
    }

    /**
     * Gets the value of the reversalReason property.
     * 
     */
    public String getReversalReason() {
        return reversalReason;
    }

    /**
     * Gets the value of the reversedAmount property.
     * 
     */
    public BigDecimal getReversedAmount() {
        return reversedAmount;
    }

    /**
     * Gets the value of the saleToAcquirerData property.
     * 
     */
    public String getSaleToAcquirerData() {
        return saleToAcquirerData;
    }

    public void setCustomerOrderID(CustomerOrderType value) {
        this.customerOrderID = value;
    }

    public void setOriginalPOITransaction(OriginalPOITransactionType value) {
        this.originalPOITransaction = value;
    }

    public void setReversalReason(String value) {
        this.reversalReason = value;
    }

    public void setReversedAmount(BigDecimal value) {
        this.reversedAmount = value;
    }

    public void setSaleReferenceID(String value) {
        this.saleReferenceID = value;
    }

    public void setSaleToAcquirerData(String value) {
        this.saleToAcquirerData = value;
    }

}
