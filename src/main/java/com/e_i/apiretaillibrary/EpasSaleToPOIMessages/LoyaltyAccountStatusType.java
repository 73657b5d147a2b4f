/*
 * Reports a loyalty account together with its unit, current balance and currency, all as optional
 * attributes beside the LoyaltyAccount element.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

//LoyaltyAccountStatusType Complex Type
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoyaltyAccountStatusType", propOrder = {
        "loyaltyAccount"
})
public class LoyaltyAccountStatusType {

    // Marked required for the schema, but nothing here rejects a null value.
    @XmlElement(name = "LoyaltyAccount", required = true)
    public LoyaltyAccountType loyaltyAccount;
    @XmlAttribute(name = "LoyaltyUnit")
    public String loyaltyUnit;
    // BigDecimal keeps the balance exact as decimal text, so "12.50" stays 12.50 with its scale
    // rather than becoming a binary approximation.
    @XmlAttribute(name = "CurrentBalance")
    public BigDecimal currentBalance;
    @XmlAttribute(name = "Currency")
    public String currency;

    public String getCurrency() {
        return currency;
    }

    /**
     * Sets the value of the currency property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCurrency(String value) {
        this.currency = value;
    }

    public BigDecimal getCurrentBalance() {
        return currentBalance;
    }

    public void setCurrentBalance(BigDecimal value) {
        this.currentBalance = value;
    }

    public LoyaltyAccountType getLoyaltyAccount() {
        return loyaltyAccount;
    }

    public void setLoyaltyAccount(LoyaltyAccountType value) {
        this.loyaltyAccount = value;
    }

    // When the LoyaltyUnit attribute is absent this reports "Point". The field stays null, so
    // reading and then marshalling does not add the attribute.
    public String getLoyaltyUnit() {
        if (loyaltyUnit == null) {
            return "Point";
        } else {
            return loyaltyUnit;
        }
    }

    public void setLoyaltyUnit(String value) {
        this.loyaltyUnit = value;
    }

}
