package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for InputResultType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="InputResultType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Response" type="{http://www.nexo.org/ws/types/v1.0/common}ResponseType"/&gt;
 *         &lt;element name="Input" type="{http://www.nexo.org/ws/types/v1.0/common}InputType" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="Device" use="required" type="{http://www.nexo.org/ws/types/v1.0/common}DeviceType" /&gt;
 *       &lt;attribute name="InfoQualify" use="required" type="{http://www.nexo.org/ws/types/v1.0/common}InfoQualifyType" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InputResultType", propOrder = {
    "response",
    "input"
})
public class InputResultType {

    // Attributes are left out of propOrder because XML attributes carry no order. Device and
    // InfoQualify are plain text, and nothing here checks them against the schema's value lists,
    // so any string is marshalled as given.
    @XmlAttribute(name = "Device", required = true)
    public String device;
    @XmlAttribute(name = "InfoQualify", required = true)
    public String infoQualify;
    // Required, but a null still marshals without error unless a schema is set for validation.
    @XmlElement(name = "Response", required = true)
    public ResponseType response;
    // Optional, so this is null when only a Response is present. propOrder always writes it after
    // Response.
    @XmlElement(name = "Input")
    public InputType input;

    /**
     * Gets the value of the device property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDevice () {
        return device;
    }

    /**
     * Gets the value of the infoQualify property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getInfoQualify () {
        return infoQualify;
    }

    /**
     * Gets the value of the input property.
     *
     * @return possible object is {@link InputType }
     *
     */
    public InputType getInput () {
        return input;
    }

    /**
     * Gets the value of the response property.
     *
     * @return possible object is {@link ResponseType }
     *
     */
    public ResponseType getResponse () {
        return response;
    }

    /**
     * Sets the value of the device property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDevice (String value) {
        this.device = value;
    }

    /**
     * Sets the value of the infoQualify property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setInfoQualify (String value) {
        this.infoQualify = value;
    }

    /**
     * Sets the value of the input property.
     *
     * @param value allowed object is {@link InputType }
     *
     */
    public void setInput (InputType value) {
        this.input = value;
    }

    /**
     * Sets the value of the response property.
     *
     * @param value allowed object is {@link ResponseType }
     *
     */
    public void setResponse (ResponseType value) {
        this.response = value;
    }
}
