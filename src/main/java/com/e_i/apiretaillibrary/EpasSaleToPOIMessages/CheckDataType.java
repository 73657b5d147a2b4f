/*
 * Holds check details for XML binding: five optional elements and two optional attributes. Only
 * getTypeCode applies a default, returning "Personal" when the field is null, while the field
 * itself stays null.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckDataType", propOrder = {
        "bankID",
        "accountNumber",
        "checkNumber",
        "trackData",
        "checkCardNumber"
})
public class CheckDataType {

    // The five elements are all optional and are written in propOrder order when non-null.
    @XmlElement(name = "BankID")
    public String bankID;
    @XmlElement(name = "AccountNumber")
    public String accountNumber;
    @XmlElement(name = "CheckNumber")
    public String checkNumber;
    @XmlElement(name = "TrackData")
    public TrackDataType trackData;
    @XmlElement(name = "CheckCardNumber")
    public String checkCardNumber;
    @XmlAttribute(name = "TypeCode")
    public String typeCode;
    @XmlAttribute(name = "Country")
    public String country;

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getBankID() {
        return bankID;
    }

    public String getCheckCardNumber() {
        return checkCardNumber;
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public String getCountry() {
        return country;
    }

    public TrackDataType getTrackData() {
        return trackData;
    }

    // The default is applied only on read: with typeCode null this returns "Personal", but the
    // marshalled XML has no TypeCode attribute.
    public String getTypeCode() {
        if (typeCode == null) {
            return "Personal";
        } else {
            return typeCode;
        }
    }

    public void setAccountNumber(String value) {
        this.accountNumber = value;
    }

    public void setBankID(String value) {
        this.bankID = value;
    }

    public void setCheckCardNumber(String value) {
        this.checkCardNumber = value;
    }

    public void setCheckNumber(String value) {
        this.checkNumber = value;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public void setTrackData(TrackDataType value) {
        this.trackData = value;
    }

    // Passing null restores the "Personal" default seen by getTypeCode.
    public void setTypeCode(String value) {
        this.typeCode = value;
    }

}
