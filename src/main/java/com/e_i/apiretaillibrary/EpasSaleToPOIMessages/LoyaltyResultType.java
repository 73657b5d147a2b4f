/*
 * Holds one loyalty result for JAXB: a required LoyaltyAccount child, optional LoyaltyAmount,
 * LoyaltyAcquirerData and Rebates children, and a CurrentBalance attribute. Because access is by
 * field, JAXB reads and writes the public fields directly, and the getters and setters serve only
 * Java callers.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the order in which the four child elements are written. CurrentBalance is left
 * out of it because attributes are not ordered.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoyaltyResultType", propOrder = {
    "loyaltyAccount",
    "loyaltyAmount",
    "loyaltyAcquirerData",
    "rebates"
})
public class LoyaltyResultType {

    // required only marks the element in the schema and nothing in this class checks it, so a null
    // account is simply left out when marshalling.
    @XmlElement(name = "LoyaltyAccount", required = true)
    public LoyaltyAccountType loyaltyAccount;
    @XmlElement(name = "LoyaltyAmount")
    public LoyaltyAmountType loyaltyAmount;
    @XmlElement(name = "LoyaltyAcquirerData")
    public LoyaltyAcquirerDataType loyaltyAcquirerData;
    @XmlElement(name = "Rebates")
    public RebatesType rebates;
    // BigDecimal keeps the balance's decimal digits exactly, with no floating-point rounding.
    @XmlAttribute(name = "CurrentBalance")
    public BigDecimal currentBalance;

    public BigDecimal getCurrentBalance() {
        return currentBalance;
    }

    public LoyaltyAccountType getLoyaltyAccount() {
        return loyaltyAccount;
    }

    public LoyaltyAcquirerDataType getLoyaltyAcquirerData() {
        return loyaltyAcquirerData;
    }

    public LoyaltyAmountType getLoyaltyAmount() {
        return loyaltyAmount;
    }

    public RebatesType getRebates() {
        return rebates;
    }

    public void setCurrentBalance(BigDecimal currentBalance) {
        this.currentBalance = currentBalance;
    }

    public void setLoyaltyAccount(LoyaltyAccountType loyaltyAccount) {
        this.loyaltyAccount = loyaltyAccount;
    }

    public void setLoyaltyAcquirerData(LoyaltyAcquirerDataType loyaltyAcquirerData) {
        this.loyaltyAcquirerData = loyaltyAcquirerData;
    }

    public void setLoyaltyAmount(LoyaltyAmountType loyaltyAmount) {
        this.loyaltyAmount = loyaltyAmount;
    }

    public void setRebates(RebatesType rebates) {
        this.rebates = rebates;
    }
}
