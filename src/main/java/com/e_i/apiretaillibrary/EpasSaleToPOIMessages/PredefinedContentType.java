package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PredefinedContentType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="PredefinedContentType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="ReferenceID" use="required" type="{http://www.nexo.org/epas}ma50Type" />
 *       &lt;attribute name="Language" type="{http://www.nexo.org/epas}LanguageCodeType" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PredefinedContentType")
public class PredefinedContentType {

    /**
     * ReferenceID is required and Language is optional, yet both are plain Strings with no check
     * here, and a null ReferenceID is not rejected.
     */
    @XmlAttribute(name = "ReferenceID", required = true)
    public String referenceID;
    /**
     * Optional; null omits the attribute. This class supplies no default language.
     */
    @XmlAttribute(name = "Language")
    public String language;

    /**
     * Gets the value of the referenceID property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getReferenceID() {
        return referenceID;
    }

    /**
     * Sets the value of the referenceID property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setReferenceID(String value) {
        this.referenceID = value;
    }

    /**
     * Gets the value of the language property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Sets the value of the language property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLanguage(String value) {
        this.language = value;
    }

}
