/*
 * JAXB binding of OriginalPOITransactionType with one optional POITransactionID element of
 * TransactionIdentificationType. It is read and written through the public field or its accessors,
 * and a null field is left out.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OriginalPOITransactionType")
public class OriginalPOITransactionType {

    @XmlElement(name = "POITransactionID")
    public TransactionIdentificationType poiTransactionID;

    public TransactionIdentificationType getPoiTransactionID() {
        return poiTransactionID;
    }

    public void setPoiTransactionID(TransactionIdentificationType value) {
        this.poiTransactionID = value;
    }

}
