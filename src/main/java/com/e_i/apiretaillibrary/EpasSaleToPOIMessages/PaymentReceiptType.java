/*
 * Binds PaymentReceiptType: one required OutputContent element, plus DocumentQualifier and two
 * optional Boolean flags as attributes. Both flag getters return false for an unset flag while the
 * fields stay null, so marshalling leaves absent flags out of the XML.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentReceiptType", propOrder = {
    "outputContent"
})
public class PaymentReceiptType {
    @XmlAttribute(name = "DocumentQualifier", required = true)
    public String documentQualifier;
    @XmlAttribute(name = "IntegratedPrintFlag")
    public Boolean integratedPrintFlag;
    @XmlElement(name = "OutputContent", required = true)
    public OutputContentType outputContent;
    @XmlAttribute(name = "RequiredSignatureFlag")
    public Boolean requiredSignatureFlag;

    public String getDocumentQualifier() {
        return documentQualifier;
    }

    public OutputContentType getOutputContent() {
        return outputContent;
    }

    // Null means the attribute was absent. It maps to false before unboxing, so the primitive
    // return cannot throw.
    public boolean isIntegratedPrintFlag() {
        if (integratedPrintFlag == null) {
            return false;
        } else {
            return integratedPrintFlag;
        }
    }

    // Same null-to-false rule as isIntegratedPrintFlag, so a receipt read without
    // RequiredSignatureFlag reports that no signature is needed.
    public boolean isRequiredSignatureFlag() {
        if (requiredSignatureFlag == null) {
            return false;
        } else {
            return requiredSignatureFlag;
        }
    }

    public void setDocumentQualifier(String value) {
        this.documentQualifier = value;
    }

    public void setIntegratedPrintFlag(Boolean value) {
        this.integratedPrintFlag = value;
    }

    public void setOutputContent(OutputContentType value) {
        this.outputContent = value;
    }

    public void setRequiredSignatureFlag(Boolean value) {
        this.requiredSignatureFlag = value;
    }

}
