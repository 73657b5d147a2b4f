package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds totals with optional payment and loyalty lists, described by string attributes. Only
 * PaymentInstrumentType is marked required; every other attribute may be null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionTotalsType", propOrder = {
        "paymentTotals",
        "loyaltyTotals"
})
public class TransactionTotalsType {

    // Both lists stay null until their getter is called or JAXB fills them while unmarshalling.
    // PaymentTotals elements are always written before LoyaltyTotals elements.
    @XmlElement(name = "PaymentTotals")
    public List<PaymentTotalsType> paymentTotals;
    @XmlElement(name = "LoyaltyTotals")
    public List<LoyaltyTotalsType> loyaltyTotals;
    // Required by annotation only; the setter still accepts null.
    @XmlAttribute(name = "PaymentInstrumentType", required = true)
    public String paymentInstrumentType;
    @XmlAttribute(name = "CardBrand")
    public String cardBrand;
    @XmlAttribute(name = "AcquirerID")
    public String acquirerID;
    @XmlAttribute(name = "HostReconciliationID")
    public String hostReconciliationID;
    @XmlAttribute(name = "TotalsGroupID")
    public String totalsGroupID;
    // The field is poiid but the accessors are getPOIID and setPOIID. With FIELD access the XML
    // name comes from this annotation, not from either spelling.
    @XmlAttribute(name = "POIID")
    public String poiid;
    @XmlAttribute(name = "OperatorID")
    public String operatorID;
    @XmlAttribute(name = "SaleID")
    public String saleID;
    // ShiftNumber is kept as text, so no numeric range or format is checked here.
    @XmlAttribute(name = "ShiftNumber")
    public String shiftNumber;
    // ErrorCondition is a free string here and is not checked against any set of values.
    @XmlAttribute(name = "ErrorCondition")
    public String errorCondition;
    @XmlAttribute(name = "PaymentCurrency")
    public String paymentCurrency;
    @XmlAttribute(name = "LoyaltyCurrency")
    public String loyaltyCurrency;
    @XmlAttribute(name = "LoyaltyUnit")
    public String loyaltyUnit;

    /**
     * Gets the value of the paymentTotals property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the paymentTotals property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPaymentTotals().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PaymentTotalsType }
     */
    public List<PaymentTotalsType> getPaymentTotals() {
        // Created lazily so callers can append in place. An empty list writes no PaymentTotals
        // elements.
        if (paymentTotals == null) {
            paymentTotals = new ArrayList<>();
        }
        return this.paymentTotals;
    }

    /**
     * Gets the value of the paymentInstrumentType property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPaymentInstrumentType() {
        return paymentInstrumentType;
    }

    /**
     * Sets the value of the paymentInstrumentType property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPaymentInstrumentType(String value) {
        this.paymentInstrumentType = value;
    }

    /**
     * Gets the value of the cardBrand property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCardBrand() {
        return cardBrand;
    }

    /**
     * Sets the value of the cardBrand property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCardBrand(String value) {
        this.cardBrand = value;
    }

    /**
     * Gets the value of the acquirerID property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAcquirerID() {
        return acquirerID;
    }

    /**
     * Sets the value of the acquirerID property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAcquirerID(String value) {
        this.acquirerID = value;
    }

    /**
     * Gets the value of the hostReconciliationID property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getHostReconciliationID() {
        return hostReconciliationID;
    }

    /**
     * Sets the value of the hostReconciliationID property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setHostReconciliationID(String value) {
        this.hostReconciliationID = value;
    }

    /**
     * Gets the value of the totalsGroupID property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTotalsGroupID() {
        return totalsGroupID;
    }

    /**
     * Sets the value of the totalsGroupID property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setTotalsGroupID(String value) {
        this.totalsGroupID = value;
    }

    /**
     * Gets the value of the poiid property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPOIID() {
        return poiid;
    }

    /**
     * Sets the value of the poiid property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPOIID(String value) {
        this.poiid = value;
    }

    /**
     * Gets the value of the operatorID property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getOperatorID() {
        return operatorID;
    }

    /**
     * Sets the value of the operatorID property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setOperatorID(String value) {
        this.operatorID = value;
    }

    /**
     * Gets the value of the saleID property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSaleID() {
        return saleID;
    }

    /**
     * Sets the value of the saleID property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSaleID(String value) {
        this.saleID = value;
    }

    /**
     * Gets the value of the shiftNumber property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getShiftNumber() {
        return shiftNumber;
    }

    /**
     * Sets the value of the shiftNumber property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setShiftNumber(String value) {
        this.shiftNumber = value;
    }

    /**
     * Gets the value of the errorCondition property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getErrorCondition() {
        return errorCondition;
    }

    /**
     * Sets the value of the errorCondition property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setErrorCondition(String value) {
        this.errorCondition = value;
    }

    /**
     * Gets the value of the paymentCurrency property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPaymentCurrency() {
        return paymentCurrency;
    }

    /**
     * Sets the value of the paymentCurrency property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPaymentCurrency(String value) {
        this.paymentCurrency = value;
    }

    /**
     * Gets the value of the loyaltyTotals property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the loyaltyTotals property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLoyaltyTotals().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LoyaltyTotalsType }
     */
    public List<LoyaltyTotalsType> getLoyaltyTotals() {
        // Follows the same lazy rule as paymentTotals. There is no setter, so change the contents
        // through the returned list.
        if (loyaltyTotals == null) {
            loyaltyTotals = new ArrayList<>();
        }
        return this.loyaltyTotals;
    }

    /**
     * Gets the value of the loyaltyCurrency property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLoyaltyCurrency() {
        return loyaltyCurrency;
    }

    /**
     * Sets the value of the loyaltyCurrency property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLoyaltyCurrency(String value) {
        this.loyaltyCurrency = value;
    }

    /**
     * Gets the value of the loyaltyUnit property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLoyaltyUnit() {
        // Unset reads as "Point", but the field stays null, so LoyaltyUnit is still omitted when
        // marshalled.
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

}
