/*
 * Wraps a response that is being sent again: a required MessageHeader followed by optional
 * response bodies for loyalty, payment, reversal, stored value, card acquisition and card reader
 * APDU. JAXB binds the public fields directly and leaves out any field that is null. A caller
 * therefore sets the header plus whichever bodies apply. The getters and setters only read and
 * replace fields and perform no checks.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder decides the marshalled order: MessageHeader first, then the bodies in the listed
 * order, whatever order the setters were called in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RepeatedMessageResponseType", propOrder = {
    "messageHeader",
    "loyaltyResponse",
    "paymentResponse",
    "reversalResponse",
    "storedValueResponse",
    "cardAcquisitionResponse",
    "cardReaderAPDUResponse"
})
public class RepeatedMessageResponseType {

    // Marked required for the schema, but nothing in this class fills it in. It must be set before
    // marshalling for the header element to appear.
    @XmlElement(name = "MessageHeader", required = true)
    public MessageHeaderType messageHeader;
    // This and the following body fields are optional. The class does not stop several being set
    // at once, and each non-null one is written as its own element.
    @XmlElement(name = "LoyaltyResponse")
    public LoyaltyResponseType loyaltyResponse;
    @XmlElement(name = "PaymentResponse")
    public PaymentResponseType paymentResponse;
    @XmlElement(name = "ReversalResponse")
    public ReversalResponseType reversalResponse;
    @XmlElement(name = "StoredValueResponse")
    public StoredValueResponseType storedValueResponse;
    @XmlElement(name = "CardAcquisitionResponse")
    public CardAcquisitionResponseType cardAcquisitionResponse;
    @XmlElement(name = "CardReaderAPDUResponse")
    public CardReaderAPDUResponseType cardReaderAPDUResponse;

    /**
     * Gets the value of the messageHeader property.
     * 
     */
    public MessageHeaderType getMessageHeader() {
        return messageHeader;
    }

    /**
     * Gets the value of the loyaltyResponse property.
     * 
     */
    public LoyaltyResponseType getLoyaltyResponse() {
        return loyaltyResponse;
    }

    /**
     * Gets the value of the paymentResponse property.
     * 
     */
    public PaymentResponseType getPaymentResponse() {
        return paymentResponse;
    }

    /**
     * Gets the value of the reversalResponse property.
     * 
     */
    public ReversalResponseType getReversalResponse() {
        return reversalResponse;
    }

    /**
     * Gets the value of the storedValueResponse property.
     * 
     */
    public StoredValueResponseType getStoredValueResponse() {
        return storedValueResponse;
    }

    /**
     * Gets the value of the cardAcquisitionResponse property.
     * 
     */
    public CardAcquisitionResponseType getCardAcquisitionResponse() {
        return cardAcquisitionResponse;
    }

    /**
     * Gets the value of the cardReaderAPDUResponse property.
     * 
     */
    public CardReaderAPDUResponseType getCardReaderAPDUResponse() {
        return cardReaderAPDUResponse;
    }

    // Each setter simply replaces its field. Passing null drops that element from the next
    // marshalled output.
    public void setCardAcquisitionResponse(CardAcquisitionResponseType value) {
        this.cardAcquisitionResponse = value;
    }

    public void setCardReaderAPDUResponse(CardReaderAPDUResponseType value) {
        this.cardReaderAPDUResponse = value;
    }

    public void setLoyaltyResponse(LoyaltyResponseType value) {
        this.loyaltyResponse = value;
    }

    public void setMessageHeader(MessageHeaderType value) {
        this.messageHeader = value;
    }

    public void setPaymentResponse(PaymentResponseType value) {
        this.paymentResponse = value;
    }

    public void setReversalResponse(ReversalResponseType value) {
        this.reversalResponse = value;
    }

    public void setStoredValueResponse(StoredValueResponseType value) {
        this.storedValueResponse = value;
    }

}
