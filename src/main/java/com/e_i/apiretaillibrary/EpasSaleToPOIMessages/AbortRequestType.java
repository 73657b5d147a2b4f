package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AbortRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AbortRequestType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="MessageReference" type="{http://www.nrf-arts.org/IXRetail/namespace/}MessageReferenceType"/&gt;
 *         &lt;element name="AbortReason" type="{http://www.nrf-arts.org/IXRetail/namespace/}AbortReasonEnumeration"/&gt;
 *         &lt;element name="DisplayOutput" type="{http://www.nrf-arts.org/IXRetail/namespace/}DisplayOutputType" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AbortRequestType", propOrder = {
    "messageReference",
    "abortReason",
    "displayOutput"
})
public class AbortRequestType {

    /**
     * <p>Description:
     * The message reference for the original message to be canceled. The POIID
     * in the MessageReference refers to the device that originally sent the
     * message to be aborted.
     * 
     */
    @XmlElement(name = "MessageReference", required = true)
    public MessageReferenceType messageReference;

    /**
     * <p>Description:
     * Reason for the abort request.
     * 
     */
    @XmlElement(name = "AbortReason", required = true)
    public String abortReason;

    /**
     * <p>Description:
     * Information that can be shown to the Shopper (to be confirmed) or to the
     * Cashier.
     * 
     */
    @XmlElement(name = "DisplayOutput")
    public DisplayOutputType displayOutput;

    /**
     * Gets the value of the abortReason property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAbortReason() {
        // Returned as plain text; nothing here checks it against AbortReasonEnumeration.
        return abortReason;
    }

    /**
     * Gets the value of the displayOutput property.
     * 
     * @return
     *     possible object is
     *     {@link DisplayOutputType }
     *     
     */
    public DisplayOutputType getDisplayOutput() {
        return displayOutput;
    }

    /**
     * Gets the value of the messageReference property.
     * 
     * @return
     *     possible object is
     *     {@link MessageReferenceType }
     *     
     */
    public MessageReferenceType getMessageReference() {
        // Required by the schema, but it stays null until it is set or unmarshalled.
        return messageReference;
    }

    /**
     * Sets the value of the abortReason property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAbortReason(String value) {
        // Stored as given, with no check that the text is a valid abort reason.
        this.abortReason = value;
    }

    /**
     * Sets the value of the displayOutput property.
     * 
     * @param value
     *     allowed object is
     *     {@link DisplayOutputType }
     *     
     */
    public void setDisplayOutput(DisplayOutputType value) {
        // null leaves out the optional DisplayOutput element when marshalling.
        this.displayOutput = value;
    }

    /**
     * Sets the value of the messageReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link MessageReferenceType }
     *     
     */
    public void setMessageReference(MessageReferenceType value) {
        // The element order on output follows propOrder: MessageReference, AbortReason,
        // DisplayOutput.
        this.messageReference = value;
    }

}
