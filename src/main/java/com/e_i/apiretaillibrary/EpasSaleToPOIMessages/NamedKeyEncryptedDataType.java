package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB read and write the public fields directly, not the getters. So the "v0"
 * default in getVersion never reaches the XML output.
 */
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="NamedKeyEncryptedDataType", propOrder= {"keyName", "encryptedContent"})
/*
    Simple container for an encrypted content and identifier of the secret key that was used to encrypt it.
 */
public class NamedKeyEncryptedDataType {

    /*
        Container for an encrypted content.
     */
    @XmlElement(name="EncryptedContent", required = true) public EncryptedContentType encryptedContent;

    /*
        Identifier of a secret key that was used to encrypt an encryptedContent element.
    */
    @XmlElement(name="KeyName") public String keyName;

    /*
        Version of the NamedKeyEncryptedDataType message. Default: "v0".
     */
    @XmlAttribute(name="Version") public String version;

    public EncryptedContentType getEncryptedContent() {
        return encryptedContent;
    }

    public String getKeyName() {
        return keyName;
    }

    // A missing Version attribute reads as "v0", but the field stays null. Marshalling then still
    // omits the attribute, and setVersion(null) restores the default.
    public String getVersion() {
        return version == null ? "v0" : version;
    }

    public void setEncryptedContent(EncryptedContentType encryptedContent) {
        this.encryptedContent = encryptedContent;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
