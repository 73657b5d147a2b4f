package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/*
Data provided by the POI Terminal.
• POITransactionID, POIReconciliationID
*/
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "POIDataType", propOrder = {
    "poiTransactionID"
})
public class POIDataType {

    // POITransactionID is the one child element and is required by the schema. The reconciliation
    // ID is an optional attribute and is null when absent.
    @XmlElement(name = "POITransactionID", required = true)
    public TransactionIdentificationType poiTransactionID;
    @XmlAttribute(name = "POIReconciliationID")
    public String poiReconciliationID;


    /*
    Reference Id for a group of transactions to be reconciled together
    */
    public String getPOIReconciliationID() {
        return poiReconciliationID;
    }
    /*
    Transaction Id used by the POI
    */
    public TransactionIdentificationType getPOITransactionID() {
        return poiTransactionID;
    }

    // Null removes the POIReconciliationID attribute from marshalled output.
    public void setPOIReconciliationID(String value) {
        this.poiReconciliationID = value;
    }


    public void setPOITransactionID(TransactionIdentificationType value) {
        this.poiTransactionID = value;
    }

}
