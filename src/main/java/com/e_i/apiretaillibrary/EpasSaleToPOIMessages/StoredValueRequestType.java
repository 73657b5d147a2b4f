package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * SaleData is written before the StoredValueData entries, following propOrder; the
 * CustomerLanguage attribute is outside that order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StoredValueRequestType", propOrder = {
    "saleData",
    "storedValueData"
})
public class StoredValueRequestType {

    @XmlElement(name = "SaleData", required = true)
    public SaleDataType saleData;
    // Each entry becomes a repeated StoredValueData element with no wrapper. Required only in the
    // schema, so an empty or null list is not rejected here.
    @XmlElement(name = "StoredValueData", required = true)
    public List<StoredValueDataType> storedValueData;
    @XmlAttribute(name = "CustomerLanguage")
    public String customerLanguage;

    /**
     * Gets the value of the saleData property.
     * 
     * @return
     *     possible object is
     *     {@link SaleDataType }
     *     
     */
    public SaleDataType getSaleData() {
        return saleData;
    }

    /**
     * Sets the value of the saleData property.
     * 
     * @param value
     *     allowed object is
     *     {@link SaleDataType }
     *     
     */
    public void setSaleData(SaleDataType value) {
        this.saleData = value;
    }

    /**
     * Gets the value of the storedValueData property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the storedValueData property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStoredValueData().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StoredValueDataType }
     * 
     * 
     * @return
     *     The value of the storedValueData property.
     */
    public List<StoredValueDataType> getStoredValueData() {
        // Created on first read so callers can add without a null check; a document with no such
        // elements leaves this null until then.
        if (storedValueData == null) {
            storedValueData = new ArrayList<StoredValueDataType>();
        }
        return this.storedValueData;
    }

    /**
     * Gets the value of the customerLanguage property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCustomerLanguage() {
        return customerLanguage;
    }

    /**
     * Sets the value of the customerLanguage property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCustomerLanguage(String value) {
        this.customerLanguage = value;
    }

}
