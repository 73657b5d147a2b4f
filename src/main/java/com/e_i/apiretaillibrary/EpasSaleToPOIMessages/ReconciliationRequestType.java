package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ReconciliationRequestType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="ReconciliationRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.nexo.org/epas}AcquirerID" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="POIReconciliationID" type="{http://www.nexo.org/epas}max8ma5Type" />
 *       &lt;attribute name="ReconciliationType" use="required" type="{http://www.nexo.org/epas}ReconciliationEnumeration" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReconciliationRequestType", propOrder = {
        "acquirerID"
})
public class ReconciliationRequestType {

    // Each entry is written as its own AcquirerID element in list order, and an empty list writes
    // none. There is no setter; add entries through getAcquirerID().
    @XmlElement(name = "AcquirerID")
    public List<String> acquirerID;
    // Optional attribute kept as the raw String; no format check is made here.
    @XmlAttribute(name = "POIReconciliationID")
    public String poiReconciliationID;
    // Required by the schema, but a null value is not rejected here. Held as a String, so any text
    // is accepted.
    @XmlAttribute(name = "ReconciliationType", required = true)
    public String reconciliationType;

    /**
     * Gets the value of the acquirerID property.
     *
     */
    public List<String> getAcquirerID() {
        // Created on first access, so this getter never returns null, even when no AcquirerID
        // element was read.
        if (acquirerID == null) {
            acquirerID = new ArrayList<>();
        }
        return this.acquirerID;
    }

    /**
     * Gets the value of the poiReconciliationID property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPOIReconciliationID() {
        return poiReconciliationID;
    }

    /**
     * Sets the value of the poiReconciliationID property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPOIReconciliationID(String value) {
        this.poiReconciliationID = value;
    }

    /**
     * Gets the value of the reconciliationType property.
     *
     */
    public String getReconciliationType() {
        return reconciliationType;
    }

    /**
     * Sets the value of the reconciliationType property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setReconciliationType(String value) {
        this.reconciliationType = value;
    }

}
