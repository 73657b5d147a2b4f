package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the fields directly because of FIELD access, so the getters and setters play no part
 * in reading or writing XML. propOrder fixes the order of the three child elements only;
 * attributes are not listed in it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SaleItemRebateType", propOrder = {
    "unitOfMeasure",
    "quantity",
    "rebateLabel"
})
public class SaleItemRebateType {

    // A child element whose field is null is left out of the output entirely, and a missing
    // element reads back as null.
    @XmlElement(name = "UnitOfMeasure")
    public String unitOfMeasure;
    @XmlElement(name = "Quantity")
    public BigDecimal quantity;
    @XmlElement(name = "RebateLabel")
    public String rebateLabel;
    // ItemAmount and Quantity are BigDecimal, so decimal values keep their exact digits and scale.
    // For example, 1.50 stays 1.50 instead of turning into a binary double.
    @XmlAttribute(name = "ItemAmount")
    public BigDecimal itemAmount;
    // required only marks the attribute as mandatory in the schema. Nothing in this class checks
    // it, and a null ItemID is simply omitted when written. BigInteger takes an integer of any
    // size.
    @XmlAttribute(name = "ItemID", required = true)
    public BigInteger itemID;
    @XmlAttribute(name = "ProductCode", required = true)
    public String productCode;
    @XmlAttribute(name = "EanUpc")
    public String eanUpc;

    /**
     * Gets the value of the eanUpc property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEanUpc() {
        // Returns null when the attribute was absent. No default is applied here, unlike
        // GenericProfile in SaleProfileType.
        return eanUpc;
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
     * Gets the value of the itemID property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getItemID() {
        return itemID;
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
     * Gets the value of the quantity property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getQuantity() {
        return quantity;
    }

    /**
     * Gets the value of the rebateLabel property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRebateLabel() {
        return rebateLabel;
    }

    /**
     * Gets the value of the unitOfMeasure property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUnitOfMeasure() {
        return unitOfMeasure;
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
     * Sets the value of the itemID property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setItemID(BigInteger value) {
        this.itemID = value;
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
     * Sets the value of the quantity property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }

    /**
     * Sets the value of the rebateLabel property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRebateLabel(String value) {
        this.rebateLabel = value;
    }

    /**
     * Sets the value of the unitOfMeasure property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUnitOfMeasure(String value) {
        this.unitOfMeasure = value;
    }

}
