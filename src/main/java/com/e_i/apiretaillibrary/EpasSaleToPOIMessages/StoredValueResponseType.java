package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Children are written in propOrder sequence: Response, SaleData, POIData, then any
 * StoredValueResult entries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StoredValueResponseType", propOrder = {
    "response",
    "saleData",
    "poiData",
    "storedValueResult"
})
public class StoredValueResponseType {

    // Required only in the schema; without validation a missing element unmarshals as null.
    @XmlElement(name = "Response", required = true)
    public ResponseType response;
    @XmlElement(name = "SaleData", required = true)
    public SaleDataType saleData;
    // Required only in the schema; without validation a missing element unmarshals as null.
    @XmlElement(name = "POIData", required = true)
    public POIDataType poiData;
    // Optional and repeated without a wrapper element; zero entries write nothing.
    @XmlElement(name = "StoredValueResult")
    public List<StoredValueResultType> storedValueResult;

    /**
     * Gets the value of the response property.
     * 
     * @return
     *     possible object is
     *     {@link ResponseType }
     *     
     */
    public ResponseType getResponse() {
        return response;
    }

    /**
     * Sets the value of the response property.
     * 
     * @param value
     *     allowed object is
     *     {@link ResponseType }
     *     
     */
    public void setResponse(ResponseType value) {
        this.response = value;
    }

    /**
     * Gets the value of the saleData property.
     * 
     * @return
     *     possible object is
     *     {@link SaleDataType }
     *     
     */
    public SaleDataType getSaleData() {
        return saleData;
    }

    /**
     * Sets the value of the saleData property.
     * 
     * @param value
     *     allowed object is
     *     {@link SaleDataType }
     *     
     */
    public void setSaleData(SaleDataType value) {
        this.saleData = value;
    }

    /**
     * Gets the value of the poiData property.
     * 
     * @return
     *     possible object is
     *     {@link POIDataType }
     *     
     */
    public POIDataType getPOIData() {
        return poiData;
    }

    /**
     * Sets the value of the poiData property.
     * 
     * @param value
     *     allowed object is
     *     {@link POIDataType }
     *     
     */
    public void setPOIData(POIDataType value) {
        this.poiData = value;
    }

    /**
     * Gets the value of the storedValueResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the storedValueResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStoredValueResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StoredValueResultType }
     * 
     * 
     * @return
     *     The value of the storedValueResult property.
     */
    public List<StoredValueResultType> getStoredValueResult() {
        // Created on first read, so this getter never returns null; the same instance is returned
        // afterwards.
        if (storedValueResult == null) {
            storedValueResult = new ArrayList<StoredValueResultType>();
        }
        return this.storedValueResult;
    }

}
