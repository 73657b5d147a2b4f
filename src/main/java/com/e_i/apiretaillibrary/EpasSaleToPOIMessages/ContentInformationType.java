/*
 * Wraps protected content for XML binding: five optional structure elements, each a different
 * content form, and a required ContentType string. Nothing here checks that exactly one structure
 * is set or that ContentType matches it; callers keep those consistent.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContentInformationType", propOrder = {
    "envelopedData",
    "authenticatedData",
    "signedData",
    "digestedData",
    "namedKeyEncryptedData"
})
public class ContentInformationType {

    // The five elements are independent fields, so setting one does not clear another and each
    // non-null one is written in propOrder order.
    @XmlElement(name = "EnvelopedData")
    public EnvelopedDataType envelopedData;
    @XmlElement(name = "AuthenticatedData")
    public AuthenticatedDataType authenticatedData;
    @XmlElement(name = "SignedData")
    public SignedDataType signedData;
    @XmlElement(name = "DigestedData")
    public DigestedDataType digestedData;
    @XmlElement(name = "NamedKeyEncryptedData")
    public NamedKeyEncryptedDataType namedKeyEncryptedData;
    // Stored as a plain String, not ContentTypeEnumeration; callers convert with that enum's
    // value() and fromValue().
    @XmlAttribute(name = "ContentType", required = true)
    public String contentType;

    public AuthenticatedDataType getAuthenticatedData() {
        return authenticatedData;
    }

    public String getContentType() {
        return contentType;
    }

    public DigestedDataType getDigestedData() {
        return digestedData;
    }

    public EnvelopedDataType getEnvelopedData() {
        return envelopedData;
    }

    public NamedKeyEncryptedDataType getNamedKeyEncryptedData() {
        return namedKeyEncryptedData;
    }

    public SignedDataType getSignedData() {
        return signedData;
    }

    public void setAuthenticatedData(AuthenticatedDataType value) {
        this.authenticatedData = value;
    }

    public void setContentType(String value) {
        this.contentType = value;
    }

    public void setDigestedData(DigestedDataType value) {
        this.digestedData = value;
    }

    public void setEnvelopedData(EnvelopedDataType value) {
        this.envelopedData = value;
    }

    public void setNamedKeyEncryptedData(NamedKeyEncryptedDataType value) {
        this.namedKeyEncryptedData = value;
    }

    public void setSignedData(SignedDataType value) {
        this.signedData = value;
    }

}
