/*
 * Wraps a single required IssuerAndSerialNumber child that identifies a signer. The accessors read
 * and replace that one field, and nothing here checks that it is set.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignerIdentifierType", propOrder = {"issuerAndSerialNumber"})
public class SignerIdentifierType {
    @XmlElement(name = "IssuerAndSerialNumber", required = true)
    public IssuerAndSerialNumberType issuerAndSerialNumber;

    // Returns the stored object itself, not a copy.
    public IssuerAndSerialNumberType getIssuerAndSerialNumber() {
        return this.issuerAndSerialNumber;
    }

    public void setIssuerAndSerialNumber(IssuerAndSerialNumberType issuerAndSerialNumberType) {
        this.issuerAndSerialNumber = issuerAndSerialNumberType;
    }
}
