/*
 * Describes one signer within signed data: the signer identifier, the digest and signature
 * algorithms, the signature bytes, and a Version attribute. The elements are written in that
 * order. All four elements are marked required, but the setters accept null and no check runs
 * here. Each getter returns the stored reference directly.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignerType", propOrder = {"signerIdentifier", "digestAlgorithm", "signatureAlgorithm", "signature"})
public class SignerType {
    @XmlElement(name = "SignerIdentifier", required = true)
    public SignerIdentifierType signerIdentifier;
    // The digest and signature algorithm fields share the AlgorithmIdentifier type and are told
    // apart only by their element names.
    @XmlElement(name = "DigestAlgorithm", required = true)
    public AlgorithmIdentifier digestAlgorithm;
    @XmlElement(name = "SignatureAlgorithm", required = true)
    public AlgorithmIdentifier signatureAlgorithm;
    // The signature bytes are carried as base64Binary text in the XML. getSignature and
    // setSignature pass the same array reference, so altering the array afterwards changes this
    // message.
    @XmlElement(name = "Signature", required = true)
    public byte[] signature;
    @XmlAttribute(name = "Version")
    public String version;

    public SignerIdentifierType getSignerIdentifier() {
        return this.signerIdentifier;
    }

    public void setSignerIdentifier(SignerIdentifierType signerIdentifierType) {
        this.signerIdentifier = signerIdentifierType;
    }

    public AlgorithmIdentifier getDigestAlgorithm() {
        return this.digestAlgorithm;
    }

    public void setDigestAlgorithm(AlgorithmIdentifier algorithmIdentifier) {
        this.digestAlgorithm = algorithmIdentifier;
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return this.signatureAlgorithm;
    }

    public void setSignatureAlgorithm(AlgorithmIdentifier algorithmIdentifier) {
        this.signatureAlgorithm = algorithmIdentifier;
    }

    public byte[] getSignature() {
        return this.signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    // As in SignedDataType, a null version reads as "v1" through the getter but stays null in the
    // field, so no Version attribute is marshalled.
    public String getVersion() {
        if (this.version == null) {
            return "v1";
        }
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
