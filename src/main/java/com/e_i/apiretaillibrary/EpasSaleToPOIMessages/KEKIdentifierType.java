package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Specifies the identification of the KEK (Key-Encryption-Key), under which the text shall be encrypted
 * 
 * <p>Java class for KEKIdentifierType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="KEKIdentifierType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="KeyVersion" use="required" type="{http://www.nexo.org/ws/types/v1.0/common}Hex8Type" />
 *       &lt;attribute name="KeyIdentifier" use="required" type="{http://www.nexo.org/ws/types/v1.0/common}Hex16Type" />
 *       &lt;attribute name="DerivationIdentifier" type="{http://www.w3.org/2001/XMLSchema}base64Binary" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KEKIdentifierType")
public class KEKIdentifierType {

    /**
     * No propOrder is given because every property is an attribute, and attributes carry no order.
     * Version and identifier are kept as the hex text the schema names, with no length or
     * hex-digit check here.
     */
    @XmlAttribute(name = "KeyVersion", required = true)
    public String keyVersion;
    @XmlAttribute(name = "KeyIdentifier", required = true)
    public String keyIdentifier;
    /**
     * Optional, so this is null when the attribute is absent. In XML it is base64 text, held here
     * as decoded bytes.
     */
    @XmlAttribute(name = "DerivationIdentifier")
    public byte[] derivationIdentifier;

    /**
     * Gets the value of the derivationIdentifier property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getDerivationIdentifier() {
        return derivationIdentifier;
    }

    /**
     * Gets the value of the keyIdentifier property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getKeyIdentifier() {
        return keyIdentifier;
    }

    /**
     * Gets the value of the keyVersion property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getKeyVersion() {
        return keyVersion;
    }

    /**
     * Sets the value of the derivationIdentifier property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setDerivationIdentifier(byte[] value) {
        // Stores the caller's array without copying, so later changes to that array alter this
        // identifier. getDerivationIdentifier returns the same array.
        this.derivationIdentifier = value;
    }

    /**
     * Sets the value of the keyIdentifier property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setKeyIdentifier(String value) {
        this.keyIdentifier = value;
    }

    /**
     * Sets the value of the keyVersion property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setKeyVersion(String value) {
        this.keyVersion = value;
    }

}
