package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Child elements follow propOrder, account ID before original transaction; both are optional and
 * omitted when null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StoredValueDataType", propOrder = {
    "storedValueAccountID",
    "originalPOITransaction"
})
public class StoredValueDataType {

    // Optional; null omits the element entirely.
    @XmlElement(name = "StoredValueAccountID")
    public StoredValueAccountIDType storedValueAccountID;
    @XmlElement(name = "OriginalPOITransaction")
    public OriginalPOITransactionType originalPOITransaction;
    // Plain String, so unmarshalling does not limit it to a fixed set of values; checking is up to
    // the caller.
    @XmlAttribute(name = "StoredValueTransactionType", required = true)
    public String storedValueTransactionType;
    // Separate from the provider held in StoredValueAccountIDType; nothing here keeps the two in
    // step.
    @XmlAttribute(name = "StoredValueProvider")
    public String storedValueProvider;
    // Held as free text; no currency code format is checked here.
    @XmlAttribute(name = "Currency", required = true)
    public String currency;
    // Required in the schema only. BigDecimal keeps the written scale, so "5.00" and "5" differ
    // under equals; compare with compareTo.
    @XmlAttribute(name = "ItemAmount", required = true)
    public BigDecimal itemAmount;
    // Optional; ProductCode and EanUpc are independent attributes, and nothing here requires
    // either one.
    @XmlAttribute(name = "ProductCode")
    public String productCode;
    @XmlAttribute(name = "EanUpc")
    public String eanUpc;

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
     * Gets the value of the originalPOITransaction property.
     * 
     * @return
     *     possible object is
     *     {@link OriginalPOITransactionType }
     *     
     */
    public OriginalPOITransactionType getOriginalPOITransaction() {
        return originalPOITransaction;
    }

    /**
     * Sets the value of the originalPOITransaction property.
     * 
     * @param value
     *     allowed object is
     *     {@link OriginalPOITransactionType }
     *     
     */
    public void setOriginalPOITransaction(OriginalPOITransactionType value) {
        this.originalPOITransaction = value;
    }

    /**
     * Gets the value of the storedValueTransactionType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStoredValueTransactionType() {
        return storedValueTransactionType;
    }

    /**
     * Sets the value of the storedValueTransactionType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStoredValueTransactionType(String value) {
        this.storedValueTransactionType = value;
    }

    /**
     * Gets the value of the storedValueProvider property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStoredValueProvider() {
        return storedValueProvider;
    }

    /**
     * Sets the value of the storedValueProvider property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStoredValueProvider(String value) {
        this.storedValueProvider = value;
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
        return currency;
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
        this.currency = value;
    }

    /**
     * Gets the value of the itemAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getItemAmount() {
        return itemAmount;
    }

    /**
     * Sets the value of the itemAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setItemAmount(BigDecimal value) {
        this.itemAmount = value;
    }

    /**
     * Gets the value of the productCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProductCode() {
        return productCode;
    }

    /**
     * Sets the value of the productCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProductCode(String value) {
        this.productCode = value;
    }

    /**
     * Gets the value of the eanUpc property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEanUpc() {
        return eanUpc;
    }

    /**
     * Sets the value of the eanUpc property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEanUpc(String value) {
        this.eanUpc = value;
    }

}
