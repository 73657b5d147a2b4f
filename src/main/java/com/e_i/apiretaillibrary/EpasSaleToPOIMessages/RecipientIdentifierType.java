package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RecipientIdentifierType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="RecipientIdentifierType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.nexo.org/epas}IssuerAndSerialNumber"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecipientIdentifierType", propOrder = {
        "issuerAndSerialNumber"
})
public class RecipientIdentifierType {

    // The one required element. Nothing here rejects a null value, so callers must set it before
    // marshalling.
    @XmlElement(name = "IssuerAndSerialNumber", required = true)
    public IssuerAndSerialNumberType issuerAndSerialNumber;

    /**
     * Gets the value of the issuerAndSerialNumber property.
     *
     * @return possible object is
     * {@link IssuerAndSerialNumberType }
     */
    public IssuerAndSerialNumberType getIssuerAndSerialNumber() {
        return issuerAndSerialNumber;
    }

    /**
     * Sets the value of the issuerAndSerialNumber property.
     *
     * @param value allowed object is
     *              {@link IssuerAndSerialNumberType }
     */
    public void setIssuerAndSerialNumber(IssuerAndSerialNumberType value) {
        this.issuerAndSerialNumber = value;
    }

}
