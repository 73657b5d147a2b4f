package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PaymentTotalsType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="PaymentTotalsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="TransactionType" use="required" type="{http://www.nexo.org/epas}PaymentTypeEnumeration" />
 *       &lt;attribute name="TransactionCount" use="required" type="{http://www.w3.org/2001/XMLSchema}nonNegativeInteger" />
 *       &lt;attribute name="TransactionAmount" use="required" type="{http://www.nexo.org/epas}amountType" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentTotalsType")
public class PaymentTotalsType {

    /**
     * All three attributes are required by the schema, yet each may be null here. Callers must set
     * every one before marshalling.
     */
    @XmlAttribute(name = "TransactionType", required = true)
    public String transactionType;
    /**
     * BigInteger matches the unbounded integer type of the schema. Its sign is not checked in this
     * class, so a negative count is written as is.
     */
    @XmlAttribute(name = "TransactionCount", required = true)
    public BigInteger transactionCount;
    /**
     * BigDecimal keeps its scale: 10.5 and 10.50 are written differently and are not equal under
     * equals(). Compare amounts with compareTo().
     */
    @XmlAttribute(name = "TransactionAmount", required = true)
    public BigDecimal transactionAmount;

    /**
     * Gets the value of the transactionType property.
     *
     */
    public String getTransactionType() {
        return transactionType;
    }

    /**
     * Sets the value of the transactionType property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setTransactionType(String value) {
        this.transactionType = value;
    }

    /**
     * Gets the value of the transactionCount property.
     *
     * @return possible object is
     * {@link BigInteger }
     */
    public BigInteger getTransactionCount() {
        return transactionCount;
    }

    /**
     * Sets the value of the transactionCount property.
     *
     * @param value allowed object is
     *              {@link BigInteger }
     */
    public void setTransactionCount(BigInteger value) {
        this.transactionCount = value;
    }

    /**
     * Gets the value of the transactionAmount property.
     *
     * @return possible object is
     * {@link BigDecimal }
     */
    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    /**
     * Sets the value of the transactionAmount property.
     *
     * @param value allowed object is
     *              {@link BigDecimal }
     */
    public void setTransactionAmount(BigDecimal value) {
        this.transactionAmount = value;
    }

}
