/*
 * Refers to another message through five optional string attributes, all bound by field: category,
 * service, POI, device and sale identifiers. It reuses those attribute names from
 * MessageHeaderType but has no class, type or protocol version.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageReferenceType")
public class MessageReferenceType {

    /**
     * Unlike in MessageHeaderType, none of these attributes is marked required. Any of them may be
     * null, and a null one is left out of the XML.
     */
    @XmlAttribute(name = "MessageCategory")
    public String messageCategory;
    @XmlAttribute(name = "ServiceID")
    public String serviceID;
    /**
     * This field is lower case like its counterpart in MessageHeaderType, while the XML attribute
     * and the accessors use POIID.
     */
    @XmlAttribute(name = "POIID")
    public String poiid;
    @XmlAttribute(name = "DeviceID")
    public String deviceID;
    @XmlAttribute(name = "SaleID")
    public String saleID;

    public String getDeviceID() {
        return deviceID;
    }

    public String getMessageCategory() {
        return messageCategory;
    }

    public String getPOIID() {
        return poiid;
    }

    public String getSaleID() {
        return saleID;
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setMessageCategory(String messageCategory) {
        this.messageCategory = messageCategory;
    }

    public void setPOIID(String poiid) {
        this.poiid = poiid;
    }

    public void setSaleID(String saleID) {
        this.saleID = saleID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }
}
