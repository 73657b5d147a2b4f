/*
 * JAXB binding of a login request. DateTime and SaleSoftware are written as child elements in the
 * propOrder sequence, and OperatorLanguage and OperatorID as attributes of the enclosing element.
 * JAXB reads and writes the public fields directly because of XmlAccessType.FIELD, and the getters
 * and setters only pass the same fields through.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoginRequestType", propOrder = {
    "dateTime",
    "saleSoftware"
})
public class LoginRequestType {

    // DateTime is a plain String, so no date format is checked or applied here; whatever the
    // caller sets is written as it stands.
    @XmlElement(name = "DateTime", required = true)
    public String dateTime;
    @XmlElement(name = "SaleSoftware", required = true)
    public SaleSoftwareType saleSoftware;
    @XmlAttribute(name = "OperatorLanguage", required = true)
    public String operatorLanguage;
    @XmlAttribute(name = "OperatorID")
    public String operatorID;

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String value) {
        this.dateTime = value;
    }

    public SaleSoftwareType getSaleSoftware() {
        return saleSoftware;
    }

    public void setSaleSoftware(SaleSoftwareType value) {
        this.saleSoftware = value;
    }

    public String getOperatorLanguage() {
        return operatorLanguage;
    }

    public void setOperatorLanguage(String value) {
        this.operatorLanguage = value;
    }

    public String getOperatorID() {
        return operatorID;
    }

    public void setOperatorID(String value) {
        this.operatorID = value;
    }

}
