package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/*
Represents the specific version information of the software application on the POI.
• ApplicationName : String
• CertificationCode : String
• ManufacturerID : String
• SoftwareVersion : String
*/
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "POISoftwareType")
public class POISoftwareType {

    /**
     * All four identifiers are required attributes and there are no child elements, so element
     * order does not matter. They are plain Strings; nothing here checks their format or length.
     */
    @XmlAttribute(name = "ApplicationName", required = true)
    public String applicationName;
    /**
     * required = true shapes the schema only; unmarshalled objects keep null for any attribute
     * that is missing.
     */
    @XmlAttribute(name = "SoftwareVersion", required = true)
    public String softwareVersion;
    @XmlAttribute(name = "CertificationCode", required = true)
    public String certificationCode;
    @XmlAttribute(name = "ManufacturerID", required = true)
    public String manufacturerID;

/*
Name of the application as on the POI.
*/
    public String getApplicationName() {
        return applicationName;
    }
/*
Certification code of the POI software.
*/
    public String getCertificationCode() {
        return certificationCode;
    }


    /*
    Identifier of the manufacturer of the POI.
    */
    public String getManufacturerID() {
        return manufacturerID;
    }
/*
Version of the POI software application.
*/
    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setApplicationName(String value) {
        this.applicationName = value;
    }
    public void setCertificationCode(String value) {
        this.certificationCode = value;
    }


    public void setManufacturerID(String value) {
        this.manufacturerID = value;
    }


    public void setSoftwareVersion(String value) {
        this.softwareVersion = value;
    }

}
