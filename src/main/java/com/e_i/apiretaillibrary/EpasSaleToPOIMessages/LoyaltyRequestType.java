/*
 * Loyalty request bound to XML: required sale data and loyalty transaction, then zero or more
 * loyalty data entries, in that order.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// LoyaltyRequestType Complex Type
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoyaltyRequestType", propOrder = {
        "saleData",
        "loyaltyTransaction",
        "loyaltyData"
})
public class LoyaltyRequestType {

    @XmlElement(name = "SaleData", required = true)
    public SaleDataType saleData;
    @XmlElement(name = "LoyaltyTransaction", required = true)
    public LoyaltyTransactionType loyaltyTransaction;
    // Each list item is written as its own repeated LoyaltyData element, and an empty or null list
    // writes none.
    @XmlElement(name = "LoyaltyData")
    public List<LoyaltyDataType> loyaltyData;

    // Creates the list on first call and returns the live list, so entries are added through it
    // since there is no setter. The field may still be null if this getter was never called.
    public List<LoyaltyDataType> getLoyaltyData() {
        if (loyaltyData == null) {
            loyaltyData = new ArrayList<>();
        }
        return this.loyaltyData;
    }

    public LoyaltyTransactionType getLoyaltyTransaction() {
        return loyaltyTransaction;
    }

    public void setLoyaltyTransaction(LoyaltyTransactionType value) {
        this.loyaltyTransaction = value;
    }

    public SaleDataType getSaleData() {
        return saleData;
    }

    public void setSaleData(SaleDataType value) {
        this.saleData = value;
    }

}
