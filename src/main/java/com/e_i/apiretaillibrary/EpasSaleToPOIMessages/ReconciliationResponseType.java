/*
 * Holds the reply to a reconciliation as a JAXB-bound object. It has a required Response element,
 * any number of TransactionTotals elements, and two attributes for the reconciliation ID and type.
 * Field access is declared, so JAXB reads and writes the public fields directly, and the getters
 * and setters serve Java callers.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the marshalled element order, Response before TransactionTotals. Attributes have
 * no order in XML, so they are not listed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReconciliationResponseType", propOrder = {
    "response",
    "transactionTotals"
})
public class ReconciliationResponseType {

    @XmlElement(name = "Response", required = true)
    public ResponseType response;
    @XmlElement(name = "TransactionTotals")
    public List<TransactionTotalsType> transactionTotals;
    @XmlAttribute(name = "POIReconciliationID")
    public String poiReconciliationID;
    // Held as plain text. ReconciliationTypeEnumeration.fromValue can map it to a constant, and it
    // throws on unknown text.
    @XmlAttribute(name = "ReconciliationType", required = true)
    public String reconciliationType;

    /**
     * Gets the value of the response property.
     * 
     */
    public ResponseType getResponse() {
        return response;
    }

    /**
     * Gets the value of the transactionTotals property.
     * 
     */
    public List<TransactionTotalsType> getTransactionTotals() {
        // Lazy creation: if no TransactionTotals element was read and nothing was set, the first
        // call stores a new empty list. Later calls return that same list, so callers add totals
        // to it directly, since there is no setter.
        if (transactionTotals == null) {
            transactionTotals = new ArrayList<TransactionTotalsType>();
        }
        return this.transactionTotals;
    }

    /**
     * Gets the value of the poiReconciliationID property.
     * 
     */
    public String getPOIReconciliationID() {
        return poiReconciliationID;
    }

    /**
     * Gets the value of the reconciliationType property.
     * 
     */
    public String getReconciliationType() {
        return reconciliationType;
    }

    public void setPOIReconciliationID(String value) {
        this.poiReconciliationID = value;
    }

    public void setReconciliationType(String value) {
        this.reconciliationType = value;
    }

    public void setResponse(ResponseType value) {
        this.response = value;
    }

}
