package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AdminRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="AdminRequestType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="ServiceIdentification" type="{http://www.nrf-arts.org/IXRetail/namespace/}Sort64Type" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdminRequestType", propOrder = {
    "serviceIdentification"
})
public class AdminRequestType {

    /**
     * <p>Description:
     * This element is used to identify the TMS Service or type to use or is
     * used for the Webservice a POI has to connect to when a POI has multiple
     * portals.
     *  
     */
    @XmlElement(name = "ServiceIdentification")
    public String serviceIdentification;

    /**
     * Gets the value of the serviceIdentification property.
     * <p>
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServiceIdentification() {
        // Optional element; null when it is absent from the message.
        return serviceIdentification;
    }

    /**
     * Sets the value of the serviceIdentification property.
     * <p>
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServiceIdentification(String value) {
        // null leaves out ServiceIdentification; the value is stored without any length or format
        // check.
        this.serviceIdentification = value;
    }

}
