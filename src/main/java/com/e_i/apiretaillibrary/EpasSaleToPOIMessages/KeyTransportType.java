/*
 * Holds one key-transport entry for XML binding: who the key is for, which algorithm wrapped it,
 * and the wrapped key bytes. With field access, the XML binder reads and writes the public fields
 * directly, so the accessors below serve only Java callers.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

//KeyTransportType Complex Type
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyTransportType", propOrder = {
        "recipientIdentifier",
        "keyEncryptionAlgorithm"
})
public class KeyTransportType {

    @XmlAttribute(name = "Version")
    public String version;
    @XmlElement(name = "RecipientIdentifier", required = true)
    public RecipientIdentifierType recipientIdentifier;
    @XmlElement(name = "KeyEncryptionAlgorithm", required = true)
    public AlgorithmIdentifier keyEncryptionAlgorithm;
    // A byte array bound to an attribute travels as base64 text in the EncryptedKey attribute.
    @XmlAttribute(name = "EncryptedKey", required = true)
    public byte[] encryptedKey;

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public void setEncryptedKey(byte[] value) {
        this.encryptedKey = value;
    }

    public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm;
    }

    public void setKeyEncryptionAlgorithm(AlgorithmIdentifier value) {
        this.keyEncryptionAlgorithm = value;
    }

    public RecipientIdentifierType getRecipientIdentifier() {
        return recipientIdentifier;
    }

    public void setRecipientIdentifier(RecipientIdentifierType value) {
        this.recipientIdentifier = value;
    }

    // A missing Version attribute reads as "v0", but the field itself stays null, so marshalling
    // this object still leaves the attribute out.
    public String getVersion() {
        if (version == null) {
            return "v0";
        } else {
            return version;
        }
    }


    public void setVersion(String value) {
        this.version = value;
    }

}
