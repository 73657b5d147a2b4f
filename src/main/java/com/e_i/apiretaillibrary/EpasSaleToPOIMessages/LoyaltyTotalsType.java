/*
 * Carries one totals entry as three required XML attributes (an amount, a count and a transaction
 * type) and has no child elements. JAXB binds the fields directly, and the plain accessors are for
 * Java callers.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoyaltyTotalsType")
public class LoyaltyTotalsType {

    @XmlAttribute(name = "TransactionAmount", required = true)
    public BigDecimal transactionAmount;
    /**
     * BigInteger lets the count grow without the overflow limit of int or long.
     */
    @XmlAttribute(name = "TransactionCount", required = true)
    public BigInteger transactionCount;
    /**
     * This is a plain string, and nothing here limits it to a fixed set of values.
     */
    @XmlAttribute(name = "TransactionType", required = true)
    public String transactionType;

    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    public BigInteger getTransactionCount() {
        return transactionCount;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionAmount(BigDecimal transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public void setTransactionCount(BigInteger transactionCount) {
        this.transactionCount = transactionCount;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }
}
