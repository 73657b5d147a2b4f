package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoyaltyAmountType", propOrder = {
        "value"
})
public class LoyaltyAmountType {

    // The amount is the element's text content, held as BigDecimal so decimal values are kept
    // exactly.
    @XmlValue
    public BigDecimal value;
    @XmlAttribute(name = "LoyaltyUnit")
    public String loyaltyUnit;
    // Optional attribute. It is omitted when null.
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

    // Returns "Point" when no LoyaltyUnit attribute was given. The null field keeps the attribute
    // out of the output.
    public String getLoyaltyUnit() {
        if (loyaltyUnit == null) {
            return "Point";
        } else {
            return loyaltyUnit;
        }
    }

    /**
     * Sets the value of the loyaltyUnit property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLoyaltyUnit(String value) {
        this.loyaltyUnit = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

}
