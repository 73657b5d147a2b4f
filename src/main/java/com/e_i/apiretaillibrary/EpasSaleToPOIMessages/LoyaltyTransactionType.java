/*
 * Describes one loyalty transaction for XML binding: an optional original POI transaction,
 * optional transaction conditions and any number of SaleItem elements, plus a required type
 * attribute and an optional total amount and currency. JAXB fills the public fields directly. Java
 * callers read every field through getters and set all of them except the sale items through
 * setters.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoyaltyTransactionType", propOrder = {
    "originalPOITransaction",
    "transactionConditions",
    "saleItem"
})
public class LoyaltyTransactionType {

    @XmlElement(name = "OriginalPOITransaction")
    public OriginalPOITransactionType originalPOITransaction;
    @XmlElement(name = "TransactionConditions")
    public TransactionConditionsType transactionConditions;
    // There is no setter for this list, so callers add items through the live list that
    // getSaleItem returns. A null or empty list writes no SaleItem elements.
    @XmlElement(name = "SaleItem")
    public List<SaleItemType> saleItem;
    // This is a free-form string. LoyaltyTransactionTypeEnumeration.value() gives the matching
    // texts, such as "Award", but nothing here enforces them.
    @XmlAttribute(name = "LoyaltyTransactionType", required = true)
    public String loyaltyTransactionType;
    @XmlAttribute(name = "TotalAmount")
    public BigDecimal totalAmount;
    @XmlAttribute(name = "Currency")
    public String currency;

    public String getCurrency() {
        return currency;
    }

    public String getLoyaltyTransactionType() {
        return loyaltyTransactionType;
    }

    public OriginalPOITransactionType getOriginalPOITransaction() {
        return originalPOITransaction;
    }
    
    // Creates the list on the first call, so the result is never null and any change to it changes
    // this object.
    public List<SaleItemType> getSaleItem() {
    	if (saleItem == null) {
    		saleItem = new ArrayList<SaleItemType>();
    	}
    	
    	return saleItem;
    }
    
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public TransactionConditionsType getTransactionConditions() {
        return transactionConditions;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setLoyaltyTransactionType(String loyaltyTransactionType) {
        this.loyaltyTransactionType = loyaltyTransactionType;
    }

    public void setOriginalPOITransaction(OriginalPOITransactionType originalPOITransaction) {
        this.originalPOITransaction = originalPOITransaction;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setTransactionConditions(TransactionConditionsType transactionConditions) {
        this.transactionConditions = transactionConditions;
    }
}
