/*
 * JAXB binding of SaleDataType: one required SaleTransactionID child element and four optional
 * String attributes, OperatorID, OperatorLanguage, SaleReferenceID and SaleToAcquirerData. All are
 * public fields that JAXB reads directly, and the accessors simply expose them.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SaleDataType")
public class SaleDataType {

    /**
     * This is the only child element, so no propOrder is needed to fix the element order;
     * attributes carry no order in XML.
     */
    @XmlElement(name = "SaleTransactionID", required = true)
    public TransactionIdentificationType saleTransactionID;
    @XmlAttribute(name = "OperatorID")
    public String operatorID;
    /**
     * Unlike in LoginRequestType, OperatorLanguage is optional here.
     */
    @XmlAttribute(name = "OperatorLanguage")
    public String operatorLanguage;
    @XmlAttribute(name = "SaleReferenceID")
    public String saleReferenceID;
    /**
     * Kept as an opaque String; this class neither builds nor checks its content.
     */
    @XmlAttribute(name = "SaleToAcquirerData")
    public String saleToAcquirerData;

    public TransactionIdentificationType getSaleTransactionID() {
        return saleTransactionID;
    }

    public void setSaleTransactionID(TransactionIdentificationType value) {
        this.saleTransactionID = value;
    }

    public String getOperatorID() {
        return operatorID;
    }

    public void setOperatorID(String value) {
        this.operatorID = value;
    }

    public String getOperatorLanguage() {
        return operatorLanguage;
    }

    public void setOperatorLanguage(String value) {
        this.operatorLanguage = value;
    }

    public String getSaleReferenceID() {
        return saleReferenceID;
    }

    public void setSaleReferenceID(String value) {
        this.saleReferenceID = value;
    }

    public String getSaleToAcquirerData() {
        return saleToAcquirerData;
    }

    public void setSaleToAcquirerData(String value) {
        this.saleToAcquirerData = value;
    }

}
