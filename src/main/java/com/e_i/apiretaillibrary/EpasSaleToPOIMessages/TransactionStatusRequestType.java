package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * On output MessageReference comes before DocumentQualifier, following propOrder; changing that
 * list changes the element order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionStatusRequestType", propOrder = {
        "messageReference",
        "documentQualifier"
})
public class TransactionStatusRequestType {

    @XmlElement(name = "MessageReference")
    public MessageReferenceType messageReference;
    // The blank line below does not matter; this annotation still applies to the next field.
    @XmlElement(name = "DocumentQualifier")

    public List<String> documentQualifier;
    @XmlAttribute(name = "ReceiptReprintFlag")
    public Boolean receiptReprintFlag;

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
     * Gets the value of the documentQualifier property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the documentQualifier property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDocumentQualifier().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     */
    public List<String> getDocumentQualifier() {
        // Created on first access so callers can add qualifiers in place. An empty list marshals
        // as no DocumentQualifier elements.
        if (documentQualifier == null) {
            documentQualifier = new ArrayList<>();
        }
        return this.documentQualifier;
    }

    /**
     * Gets the value of the receiptReprintFlag property.
     *
     * @return possible object is
     */
    public boolean isReceiptReprintFlag() {
        // Unset reads as false; the field stays null, so ReceiptReprintFlag is omitted on output.
        if (receiptReprintFlag == null) {
            return false;
        } else {
            return receiptReprintFlag;
        }
    }

    /**
     * Sets the value of the receiptReprintFlag property.
     *
     * @param value allowed object is
     */
    public void setReceiptReprintFlag(Boolean value) {
        this.receiptReprintFlag = value;
    }

}
