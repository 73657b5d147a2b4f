package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AmountsReqType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AmountsReqType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;attribute name="Currency" use="required" type="{http://www.nrf-arts.org/IXRetail/namespace/}Sort3Type" /&gt;
 *       &lt;attribute name="RequestedAmount" type="{http://www.nrf-arts.org/IXRetail/namespace/}AmountType" /&gt;
 *       &lt;attribute name="CashBackAmount" type="{http://www.nrf-arts.org/IXRetail/namespace/}AmountType" /&gt;
 *       &lt;attribute name="MaximumCashBackAmount" type="{http://www.nrf-arts.org/IXRetail/namespace/}AmountType" /&gt;
 *       &lt;attribute name="TipAmount" type="{http://www.nrf-arts.org/IXRetail/namespace/}AmountType" /&gt;
 *       &lt;attribute name="MinimumSplitAmount" type="{http://www.nrf-arts.org/IXRetail/namespace/}AmountType" /&gt;
 *       &lt;attribute name="PaidAmount" type="{http://www.nrf-arts.org/IXRetail/namespace/}AmountType" /&gt;
 *       &lt;attribute name="MinimumAmountToDeliver" type="{http://www.nrf-arts.org/IXRetail/namespace/}AmountType" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AmountsReqType")
public class AmountsReqType {

    /**
     * <p>Description:
     * Currency of the amounts.
     * 
     */
    @XmlAttribute(name = "Currency", required = true)
    public String currency;

    /**
     * <p>Description:
     * The Total or subtotal monetary amount requested by the Sale System for the
     * transaction. The Total Amount is set in the minor unit of currency without
     * punctuation(e.g. cents) and must be justified according to the currency
     * code.
     * 
     */
    @XmlAttribute(name = "RequestedAmount")
    public BigDecimal requestedAmount;

    /**
     * <p>Description:
     * Cash back portion of the customer payment.
     * 
     */
    @XmlAttribute(name = "CashBackAmount")
    public BigDecimal cashBackAmount;

    /**
     * <p>Description:
     * The maximum cash back portion of the amount the customer wants to allow
     * (e.g. limiting rate for DCC, favourable rate ...).
     * 
     */
    @XmlAttribute(name = "MaximumCashBackAmount")
    public BigDecimal maximumCashBackAmount;

    /**
     * <p>Description:
     * The tip amount the customer wants to apportion.
     * 
     */
    @XmlAttribute(name = "TipAmount")
    public BigDecimal tipAmount;

    /**
     * <p>Description:
     * The minimum apportioned amount can be chosen by the customer.
     * 
     */
    @XmlAttribute(name = "MinimumSplitAmount")
    public BigDecimal minimumSplitAmount;

    /**
     * <p>Description:
     * The Paid Amount has been previously paid for the transaction (e.g.
     * split/partial payment, debt).
     * 
     */
    @XmlAttribute(name = "PaidAmount")
    public BigDecimal paidAmount;

    /**
     * <p>Description:
     * The minimum amount that will be delivered by the cash dispenser (used for
     * partial delivery). 
     * 
     */
    @XmlAttribute(name = "MinimumAmountToDeliver")
    public BigDecimal minimumAmountToDeliver;

    /**
     * Gets the value of the cashBackAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getCashBackAmount() {
        // Every amount is an optional attribute and is null when absent, so callers must check for
        // null before doing arithmetic.
        return cashBackAmount;
    }

    /**
     * Gets the value of the currency property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCurrency() {
        // Required attribute, but null until it is set or unmarshalled.
        return currency;
    }

    /**
     * Gets the value of the maximumCashBackAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getMaximumCashBackAmount() {
        // Not compared with cashBackAmount anywhere here; any ordering between the two is the
        // caller's to keep.
        return maximumCashBackAmount;
    }

    /**
     * Gets the value of the minimumAmountToDeliver property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getMinimumAmountToDeliver() {
        return minimumAmountToDeliver;
    }

    /**
     * Gets the value of the minimumSplitAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getMinimumSplitAmount() {
        return minimumSplitAmount;
    }

    /**
     * Gets the value of the paidAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getPaidAmount() {
        return paidAmount;
    }

    /**
     * Gets the value of the requestedAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getRequestedAmount() {
        // BigDecimal keeps its scale, so 10.5 and 10.50 are written differently and equals()
        // treats them as unequal; compare amounts with compareTo().
        return requestedAmount;
    }

    /**
     * Gets the value of the tipAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getTipAmount() {
        return tipAmount;
    }

    /**
     * Sets the value of the cashBackAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setCashBackAmount(BigDecimal value) {
        // null leaves out the attribute; the value is not checked for sign or scale.
        this.cashBackAmount = value;
    }

    /**
     * Sets the value of the currency property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCurrency(String value) {
        // Stored as given, with no check on length or case; passing null leaves out the required
        // Currency attribute.
        this.currency = value;
    }

    /**
     * Sets the value of the maximumCashBackAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setMaximumCashBackAmount(BigDecimal value) {
        this.maximumCashBackAmount = value;
    }

    /**
     * Sets the value of the minimumAmountToDeliver property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setMinimumAmountToDeliver(BigDecimal value) {
        this.minimumAmountToDeliver = value;
    }

    /**
     * Sets the value of the minimumSplitAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setMinimumSplitAmount(BigDecimal value) {
        this.minimumSplitAmount = value;
    }

    /**
     * Sets the value of the paidAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setPaidAmount(BigDecimal value) {
        this.paidAmount = value;
    }

    /**
     * Sets the value of the requestedAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setRequestedAmount(BigDecimal value) {
        // The scale is kept on output, e.g. new BigDecimal("1000") and new BigDecimal("1000.00")
        // produce different attribute text.
        this.requestedAmount = value;
    }

    /**
     * Sets the value of the tipAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setTipAmount(BigDecimal value) {
        // null leaves out TipAmount; nothing here adds it to requestedAmount.
        this.tipAmount = value;
    }

}
