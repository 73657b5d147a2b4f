package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response comes first, then MessageReference and RepeatedMessageResponse, following propOrder.
 * Reordering that list changes the element order in the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionStatusResponseType", propOrder = {
        "response",
        "messageReference",
        "repeatedMessageResponse"
})
public class TransactionStatusResponseType {

    // Marked required, but nothing here enforces it; the setter accepts null.
    @XmlElement(name = "Response", required = true)
    public ResponseType response;
    @XmlElement(name = "MessageReference")
    public MessageReferenceType messageReference;
    // Optional; it stays null when the element is absent from the input.
    @XmlElement(name = "RepeatedMessageResponse")
    public RepeatedMessageResponseType repeatedMessageResponse;

    /**
     * Gets the value of the messageReference property.
     *
     * @return possible object is
     * {@link MessageReferenceType }
     */
    public MessageReferenceType getMessageReference() {
        return messageReference;
    }

    /**
     * Sets the value of the messageReference property.
     *
     * @param value allowed object is
     *              {@link MessageReferenceType }
     */
    public void setMessageReference(MessageReferenceType value) {
        this.messageReference = value;
    }

    /**
     * Gets the value of the repeatedMessageResponse property.
     *
     * @return possible object is
     * {@link RepeatedMessageResponseType }
     */
    public RepeatedMessageResponseType getRepeatedMessageResponse() {
        return repeatedMessageResponse;
    }

    /**
     * Sets the value of the repeatedMessageResponse property.
     *
     * @param value allowed object is
     *              {@link RepeatedMessageResponseType }
     */
    public void setRepeatedMessageResponse(RepeatedMessageResponseType value) {
        this.repeatedMessageResponse = value;
    }

    /**
     * Gets the value of the response property.
     *
     * @return possible object is
     * {@link ResponseType }
     */
    public ResponseType getResponse() {
        return response;
    }

    /**
     * Sets the value of the response property.
     *
     * @param value allowed object is
     *              {@link ResponseType }
     */
    public void setResponse(ResponseType value) {
        this.response = value;
    }

}
