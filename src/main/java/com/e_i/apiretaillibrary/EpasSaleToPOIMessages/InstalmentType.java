package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;

/**
 * Description of installments, if InstallmentType AND Period or TotalNbOfPayments are provided, contains at least PlanID.
 * 
 * <p>Java class for InstalmentType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="InstalmentType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="InstalmentType" type="{http://www.nexo.org/ws/types/v1.0/common}InstalmentTypeEnumeration" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="PlanID" type="{http://www.nexo.org/ws/types/v1.0/common}StringLength20Type" />
 *       &lt;attribute name="Charges" type="{http://www.w3.org/2001/XMLSchema}decimal" />
 *       &lt;attribute name="Period" type="{http://www.nexo.org/ws/types/v1.0/common}PositiveInteger99Type" />
 *       &lt;attribute name="PeriodUnit" type="{http://www.nexo.org/ws/types/v1.0/common}PeriodUnitEnumeration" />
 *       &lt;attribute name="SequenceNumber" type="{http://www.w3.org/2001/XMLSchema}nonNegativeInteger" />
 *       &lt;attribute name="FirstPaymentDate" type="{http://www.nexo.org/ws/types/v1.0/common}YearMonthType" />
 *       &lt;attribute name="FirstAmount" type="{http://www.w3.org/2001/XMLSchema}decimal" />
 *       &lt;attribute name="TotalNbOfPayments" type="{http://www.nexo.org/ws/types/v1.0/common}PositiveInteger99Type" />
 *       &lt;attribute name="CumulativeAmount" type="{http://www.nexo.org/ws/types/v1.0/common}DecimalValueType" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InstalmentType", propOrder = {
    "instalmentType"
})
public class InstalmentType {

    // @XmlList writes all entries into one InstalmentType element as whitespace-separated text.
    // For example, ["EqualInstalments","DeferredInstalments"] becomes "EqualInstalments
    // DeferredInstalments", so an entry that contains a space is read back as two entries. Entries
    // are plain strings, not InstalmentTypeEnumeration constants; use that enum's value() to get
    // the exact spelling.
    @XmlElement(name = "InstalmentType")
    @XmlList
    public List<String> instalmentType;
    // Nothing in this class enforces the rule in the class description that PlanID be present when
    // an instalment type and Period or TotalNbOfPayments are given. The caller has to set it.
    @XmlAttribute(name = "PlanID")
    public String planID;
    // Amounts are BigDecimal, so there is no binary rounding and the scale written in XML is kept.
    // As a result, 1.0 and 1.00 are unequal under equals() even though compareTo() returns 0;
    // compare amounts with compareTo().
    @XmlAttribute(name = "Charges")
    public BigDecimal charges;
    // Neither Period nor TotalNbOfPayments is range-checked here. Both are marshalled exactly as
    // set.
    @XmlAttribute(name = "Period")
    public BigInteger period;
    @XmlAttribute(name = "PeriodUnit")
    public String periodUnit;
    // Nothing here checks that this value is non-negative.
    @XmlAttribute(name = "SequenceNumber")
    public BigInteger sequenceNumber;
    // Kept as text in the schema's year-month form. It is neither parsed nor checked here.
    @XmlAttribute(name = "FirstPaymentDate")
    public String firstPaymentDate;
    @XmlAttribute(name = "FirstAmount")
    public BigDecimal firstAmount;
    @XmlAttribute(name = "TotalNbOfPayments")
    public BigInteger totalNbOfPayments;
    @XmlAttribute(name = "CumulativeAmount")
    public BigDecimal cumulativeAmount;

    /**
     * Gets the value of the charges property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getCharges() {
        return charges;
    }

    /**
     * Gets the value of the cumulativeAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getCumulativeAmount() {
        return cumulativeAmount;
    }

    /**
     * Gets the value of the firstAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getFirstAmount() {
        return firstAmount;
    }

    /**
     * Gets the value of the firstPaymentDate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFirstPaymentDate() {
        return firstPaymentDate;
    }

    /**
     * Gets the value of the instalmentType property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the instalmentType property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getInstalmentType().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getInstalmentType() {
        // The list is created on first call so callers can add entries without a null check. The
        // field stays null until then, or until unmarshalling fills it.
        if (instalmentType == null) {
            instalmentType = new ArrayList<String>();
        }
        // Returns the live list, so changes made through it go into the next marshal.
        return this.instalmentType;
    }

    /**
     * Gets the value of the period property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getPeriod() {
        return period;
    }

    /**
     * Gets the value of the periodUnit property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPeriodUnit() {
        return periodUnit;
    }

    /**
     * Gets the value of the planID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPlanID() {
        return planID;
    }

    /**
     * Gets the value of the sequenceNumber property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Gets the value of the totalNbOfPayments property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getTotalNbOfPayments() {
        return totalNbOfPayments;
    }

    /**
     * Sets the value of the charges property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setCharges(BigDecimal value) {
        this.charges = value;
    }

    /**
     * Sets the value of the cumulativeAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setCumulativeAmount(BigDecimal value) {
        this.cumulativeAmount = value;
    }

    /**
     * Sets the value of the firstAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setFirstAmount(BigDecimal value) {
        this.firstAmount = value;
    }

    /**
     * Sets the value of the firstPaymentDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFirstPaymentDate(String value) {
        this.firstPaymentDate = value;
    }

    /**
     * Sets the value of the period property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setPeriod(BigInteger value) {
        this.period = value;
    }

    /**
     * Sets the value of the periodUnit property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPeriodUnit(String value) {
        this.periodUnit = value;
    }

    /**
     * Sets the value of the planID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPlanID(String value) {
        this.planID = value;
    }

    /**
     * Sets the value of the sequenceNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setSequenceNumber(BigInteger value) {
        this.sequenceNumber = value;
    }

    /**
     * Sets the value of the totalNbOfPayments property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setTotalNbOfPayments(BigInteger value) {
        this.totalNbOfPayments = value;
    }

}
