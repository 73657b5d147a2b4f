/*
 * Models a signed-data structure for XML. It holds one or more digest algorithm identifiers, the
 * encapsulated content, optional certificates, one or more signers, and a Version attribute. The
 * list-valued parts have no setters: each getter creates its list the first time it is called and
 * hands back the live list for callers to fill. Only the encapsulated content and the version can
 * be replaced directly.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignedDataType", propOrder = {"digestAlgorithm", "encapsulatedContent", "certificate", "signer"})
public class SignedDataType {
    @XmlElement(name = "DigestAlgorithm", required = true)
    public List<AlgorithmIdentifier> digestAlgorithm;
    @XmlElement(name = "EncapsulatedContent", required = true)
    public EncapsulatedContentType encapsulatedContent;
    // Each certificate is a raw byte array, which JAXB writes as base64Binary text, one
    // Certificate element per list entry.
    @XmlElement(name = "Certificate")
    public List<byte[]> certificate;
    @XmlElement(name = "Signer", required = true)
    public List<SignerType> signer;
    @XmlAttribute(name = "Version")
    public String version;

    public List<AlgorithmIdentifier> getDigestAlgorithm() {
        if (this.digestAlgorithm == null) {
            this.digestAlgorithm = new ArrayList<>();
        }
        return this.digestAlgorithm;
    }

    public EncapsulatedContentType getEncapsulatedContent() {
        return this.encapsulatedContent;
    }

    public void setEncapsulatedContent(EncapsulatedContentType encapsulatedContentType) {
        this.encapsulatedContent = encapsulatedContentType;
    }

    // The returned list holds the caller's byte arrays as they are, so changing an array after
    // adding it changes what gets marshalled.
    public List<byte[]> getCertificate() {
        if (this.certificate == null) {
            this.certificate = new ArrayList<>();
        }
        return this.certificate;
    }

    public List<SignerType> getSigner() {
        if (this.signer == null) {
            this.signer = new ArrayList<>();
        }
        return this.signer;
    }

    // Returns "v1" when no version has been set but leaves the field null. With FIELD access, the
    // marshalled XML therefore omits the Version attribute, while code reading through the getter
    // sees v1.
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
