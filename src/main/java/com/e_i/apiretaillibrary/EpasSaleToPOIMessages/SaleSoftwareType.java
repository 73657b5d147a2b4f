package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * This type has only attributes, so it has no propOrder. All four values travel as XML attributes
 * and none as child elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SaleSoftwareType")
public class SaleSoftwareType {

    /**
     * All four attributes are marked required, but that only shapes the schema. No setter rejects
     * null, and a null value is omitted on output.
     */
    @XmlAttribute(name = "ManufacturerID", required = true)
    public String manufacturerID;
    @XmlAttribute(name = "SoftwareVersion", required = true)
    public String softwareVersion;
    @XmlAttribute(name = "CertificationCode", required = true)
    public String certificationCode;
    @XmlAttribute(name = "ApplicationName", required = true)
    public String applicationName;

    /**
     * Gets the value of the applicationName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getApplicationName() {
        // Returns null if the attribute was missing from the input. None of the getters in this
        // class supplies a default.
        return applicationName;
    }

    /**
     * Gets the value of the certificationCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCertificationCode() {
        return certificationCode;
    }

    /**
     * Gets the value of the manufacturerID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getManufacturerID() {
        return manufacturerID;
    }

    /**
     * Gets the value of the softwareVersion property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSoftwareVersion() {
        return softwareVersion;
    }

    /**
     * Sets the value of the applicationName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setApplicationName(String value) {
        // Stores the value as given, with no length or format check.
        this.applicationName = value;
    }

    /**
     * Sets the value of the certificationCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCertificationCode(String value) {
        this.certificationCode = value;
    }

    /**
     * Sets the value of the manufacturerID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setManufacturerID(String value) {
        this.manufacturerID = value;
    }

    /**
     * Sets the value of the softwareVersion property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSoftwareVersion(String value) {
        this.softwareVersion = value;
    }

}
