package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PrintOutputType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="PrintOutputType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.nexo.org/epas}OutputContent"/>
 *         &lt;element ref="{http://www.nexo.org/epas}OutputSignature" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="ResponseMode" use="required" type="{http://www.nexo.org/epas}ResponseModeEnumeration" />
 *       &lt;attribute name="DocumentQualifier" use="required" type="{http://www.nexo.org/epas}DocumentQualifierEnumeration" />
 *       &lt;attribute name="IntegratedPrintFlag" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="RequiredSignatureFlag" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PrintOutputType", propOrder = {
                "outputContent",
                "outputSignature"
        })
public class PrintOutputType {

        // OutputContent is required and must precede OutputSignature, as propOrder fixes. Nothing
        // here rejects a null outputContent, so callers must set it before marshalling.
        @XmlElement(name = "OutputContent", required = true)
        public OutputContentType outputContent;
        // byte[] is bound as base64Binary, so the element holds the base64 text of these bytes. A
        // null array omits the element.
        @XmlElement(name = "OutputSignature")
        public byte[] outputSignature;
        // Both enumerated attributes are plain Strings that accept any text and are written
        // unchanged.
        @XmlAttribute(name = "ResponseMode", required = true)
        public String responseMode;
        @XmlAttribute(name = "DocumentQualifier", required = true)
        public String documentQualifier;
        // Boolean wrappers so that null can stand for an absent attribute. Both flags read as
        // false when absent.
        @XmlAttribute(name = "IntegratedPrintFlag")
        public Boolean integratedPrintFlag;
        @XmlAttribute(name = "RequiredSignatureFlag")
        public Boolean requiredSignatureFlag;

        /**
         * Gets the value of the outputContent property.
         *
         * @return possible object is
         * {@link OutputContentType }
         */
        public OutputContentType getOutputContent() {
                return outputContent;
        }

        /**
         * Sets the value of the outputContent property.
         *
         * @param value allowed object is
         *              {@link OutputContentType }
         */
        public void setOutputContent(OutputContentType value) {
                this.outputContent = value;
        }

        /**
         * Gets the value of the outputSignature property.
         *
         * @return possible object is
         * byte[]
         */
        public byte[] getOutputSignature() {
                // Returns the stored array itself, not a copy, so writes by the caller change this
                // object.
                return outputSignature;
        }

        /**
         * Sets the value of the outputSignature property.
         *
         * @param value allowed object is
         *              byte[]
         */
        public void setOutputSignature(byte[] value) {
                // Stores the caller's array by reference, so later changes to that array show up
                // here.
                this.outputSignature = value;
        }

        /**
         * Gets the value of the responseMode property.
         *
         */
        public String getResponseMode() {
                return responseMode;
        }

        /**
         * Sets the value of the responseMode property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setResponseMode(String value) {
                this.responseMode = value;
        }

        /**
         * Gets the value of the documentQualifier property.
         *
         */
        public String getDocumentQualifier() {
                return documentQualifier;
        }

        /**
         * Sets the value of the documentQualifier property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setDocumentQualifier(String value) {
                this.documentQualifier = value;
        }

        /**
         * Gets the value of the integratedPrintFlag property.
         *
         */
        public boolean isIntegratedPrintFlag() {
                // An absent attribute reads as false, the schema default. The field stays null, so
                // marshalling still omits the attribute.
                if (integratedPrintFlag == null) {
                        return false;
                } else {
                        return integratedPrintFlag;
                }
        }

        /**
         * Sets the value of the integratedPrintFlag property.
         *
         * @param value allowed object is
         *              {@link Boolean }
         */
        public void setIntegratedPrintFlag(Boolean value) {
                this.integratedPrintFlag = value;
        }

        /**
         * Gets the value of the requiredSignatureFlag property.
         *
         */
        public boolean isRequiredSignatureFlag() {
                // Same rule as IntegratedPrintFlag: an absent attribute reads as false.
                if (requiredSignatureFlag == null) {
                        return false;
                } else {
                        return requiredSignatureFlag;
                }
        }

        /**
         * Sets the value of the requiredSignatureFlag property.
         *
         * @param value allowed object is
         *              {@link Boolean }
         */
        public void setRequiredSignatureFlag(Boolean value) {
                this.requiredSignatureFlag = value;
        }

}
