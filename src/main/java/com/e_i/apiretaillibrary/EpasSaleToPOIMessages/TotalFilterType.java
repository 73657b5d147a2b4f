package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Every filter attribute is optional; a null field is omitted on output, and a filter with all
 * fields null writes an empty element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TotalFilterType")
public class TotalFilterType {

    /**
     * The field is poiid while the accessors use POIID; with field access the XML name comes from
     * this annotation, not the accessor.
     */
    @XmlAttribute(name = "POIID")
    public String poiid;
    @XmlAttribute(name = "SaleID")
    public String saleID;
    @XmlAttribute(name = "OperatorID")
    public String operatorID;
    /**
     * Held as text, not a number, so leading zeros such as "007" survive a round trip.
     */
    @XmlAttribute(name = "ShiftNumber")
    public String shiftNumber;
    /**
     * Each attribute is independent; nothing here checks that the set values are consistent with
     * one another.
     */
    @XmlAttribute(name = "TotalsGroupID")
    public String totalsGroupID;

    /**
     * Gets the value of the poiid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPOIID() {
        return poiid;
    }

    /**
     * Sets the value of the poiid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPOIID(String value) {
        this.poiid = value;
    }

    /**
     * Gets the value of the saleID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSaleID() {
        return saleID;
    }

    /**
     * Sets the value of the saleID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSaleID(String value) {
        this.saleID = value;
    }

    /**
     * Gets the value of the operatorID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOperatorID() {
        return operatorID;
    }

    /**
     * Sets the value of the operatorID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOperatorID(String value) {
        this.operatorID = value;
    }

    /**
     * Gets the value of the shiftNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getShiftNumber() {
        return shiftNumber;
    }

    /**
     * Sets the value of the shiftNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setShiftNumber(String value) {
        this.shiftNumber = value;
    }

    /**
     * Gets the value of the totalsGroupID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTotalsGroupID() {
        return totalsGroupID;
    }

    /**
     * Sets the value of the totalsGroupID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTotalsGroupID(String value) {
        this.totalsGroupID = value;
    }

}
