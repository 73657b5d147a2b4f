package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One account-ID child element plus an optional balance attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StoredValueAccountStatusType", propOrder = {
    "storedValueAccountID"
})
public class StoredValueAccountStatusType {

    // Required only in the schema; unvalidated input may leave it null, so callers reading nested
    // fields must check.
    @XmlElement(name = "StoredValueAccountID", required = true)
    public StoredValueAccountIDType storedValueAccountID;
    // BigDecimal keeps the scale written in the XML: "10.50" and "10.5" are unequal under equals,
    // so compare amounts with compareTo.
    @XmlAttribute(name = "CurrentBalance")
    public BigDecimal currentBalance;

    /**
     * Gets the value of the storedValueAccountID property.
     * 
     * @return
     *     possible object is
     *     {@link StoredValueAccountIDType }
     *     
     */
    public StoredValueAccountIDType getStoredValueAccountID() {
        return storedValueAccountID;
    }

    /**
     * Sets the value of the storedValueAccountID property.
     * 
     * @param value
     *     allowed object is
     *     {@link StoredValueAccountIDType }
     *     
     */
    public void setStoredValueAccountID(StoredValueAccountIDType value) {
        this.storedValueAccountID = value;
    }

    /**
     * Gets the value of the currentBalance property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getCurrentBalance() {
        return currentBalance;
    }

    /**
     * Sets the value of the currentBalance property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setCurrentBalance(BigDecimal value) {
        this.currentBalance = value;
    }

}
