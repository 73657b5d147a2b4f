package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AllowedProductType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AllowedProductType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="ProductLabel" type="{http://www.nrf-arts.org/IXRetail/namespace/}Sort50Type" minOccurs="0"/&gt;
 *         &lt;element name="AdditionalProductInfo" type="{http://www.nrf-arts.org/IXRetail/namespace/}Sort50Type" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="ProductCode" use="required" type="{http://www.nrf-arts.org/IXRetail/namespace/}ID40_Type" /&gt;
 *       &lt;attribute name="EanUpc" type="{http://www.nrf-arts.org/IXRetail/namespace/}EanUpcType" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AllowedProductType", propOrder = {
    "productLabel",
    "additionalProductInfo"
})
public class AllowedProductType {

    /**
     * <p>Description:
     * Name of the product.
     * 
     */
    @XmlElement(name = "ProductLabel")
    public String productLabel;

    /**
     * <p>Description:
     * Additional information about the product.
     * 
     */
    @XmlElement(name = "AdditionalProductInfo")
    public String additionalProductInfo;

    /**
     * <p>Description:
     * Merchant Defined code for the product.
     * 
     */
    @XmlAttribute(name = "ProductCode", required = true)
    public String productCode;

    /**
     * <p>Description:
     * UPC/EAN code for the product.
     * 
     */
    @XmlAttribute(name = "EanUpc")
    public String eanUpc;

    /**
     * Gets the value of the additionalProductInfo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAdditionalProductInfo() {
        // Optional element; null when absent.
        return additionalProductInfo;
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
        // Optional attribute; null when absent. Its format is not checked here.
        return eanUpc;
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
        // Required attribute, but null until it is set or unmarshalled.
        return productCode;
    }

    /**
     * Gets the value of the productLabel property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProductLabel() {
        // Optional element; on output it comes before AdditionalProductInfo, as propOrder sets.
        return productLabel;
    }

    /**
     * Sets the value of the additionalProductInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAdditionalProductInfo(String value) {
        this.additionalProductInfo = value;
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
        // null leaves out the EanUpc attribute.
        this.eanUpc = value;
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
        // Stored as given; passing null leaves out the required ProductCode attribute.
        this.productCode = value;
    }

    /**
     * Sets the value of the productLabel property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProductLabel(String value) {
        // Length is not checked here; the value is stored as given.
        this.productLabel = value;
    }

}
