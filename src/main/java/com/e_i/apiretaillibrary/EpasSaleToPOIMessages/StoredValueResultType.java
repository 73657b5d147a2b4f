package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Account status is written before the optional host transaction ID, following propOrder; the
 * attributes follow no order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StoredValueResultType", propOrder = {
    "storedValueAccountStatus",
    "hostTransactionID"
})
public class StoredValueResultType {

    // Required only in the schema; unvalidated input can leave it null.
    @XmlElement(name = "StoredValueAccountStatus", required = true)
    public StoredValueAccountStatusType storedValueAccountStatus;
    // Optional; null omits the element.
    @XmlElement(name = "HostTransactionID")
    public TransactionIdentificationType hostTransactionID;
    // Plain String; any text is accepted on unmarshal, so mapping it to an enumeration is up to
    // the caller.
    @XmlAttribute(name = "StoredValueTransactionType", required = true)
    public String storedValueTransactionType;
    // Free text; no currency code format is checked here.
    @XmlAttribute(name = "Currency", required = true)
    public String currency;
    // BigDecimal keeps the written scale: "2.50" and "2.5" are unequal under equals, so compare
    // with compareTo.
    @XmlAttribute(name = "ItemAmount", required = true)
    public BigDecimal itemAmount;
    // Required here, unlike ProductCode in StoredValueDataType, where it is optional.
    @XmlAttribute(name = "ProductCode", required = true)
    public String productCode;
    @XmlAttribute(name = "EanUpc")
    public String eanUpc;

    /**
     * Gets the value of the storedValueAccountStatus property.
     * 
     * @return
     *     possible object is
     *     {@link StoredValueAccountStatusType }
     *     
     */
    public StoredValueAccountStatusType getStoredValueAccountStatus() {
        return storedValueAccountStatus;
    }

    /**
     * Sets the value of the storedValueAccountStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link StoredValueAccountStatusType }
     *     
     */
    public void setStoredValueAccountStatus(StoredValueAccountStatusType value) {
        this.storedValueAccountStatus = value;
    }

    /**
     * Gets the value of the hostTransactionID property.
     * 
     * @return
     *     possible object is
     *     {@link TransactionIdentificationType }
     *     
     */
    public TransactionIdentificationType getHostTransactionID() {
        return hostTransactionID;
    }

    /**
     * Sets the value of the hostTransactionID property.
     * 
     * @param value
     *     allowed object is
     *     {@link TransactionIdentificationType }
     *     
     */
    public void setHostTransactionID(TransactionIdentificationType value) {
        this.hostTransactionID = value;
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
