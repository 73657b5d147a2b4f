/*
 * Holds a message header as eight XML attributes with no child elements: the protocol version,
 * class, category and type of the message, plus service, POI, device and sale identifiers. All of
 * them are plain strings bound by field, so the enums in this package such as
 * MessageClassEnumeration and MessageTypeEnumeration are not applied. Callers store the enums'
 * value() text instead; for example, MessageTypeEnumeration.REQUEST.value() gives "Request".
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageHeaderType")
public class MessageHeaderType {

    @XmlAttribute(name = "ProtocolVersion")
    public String protocolVersion;
    /**
     * required marks the attribute in the schema only. These fields are not checked here, and a
     * null one is omitted when marshalling.
     */
    @XmlAttribute(name = "MessageClass", required = true)
    public String messageClass;
    @XmlAttribute(name = "MessageCategory", required = true)
    public String messageCategory;
    @XmlAttribute(name = "MessageType", required = true)
    public String messageType;
    @XmlAttribute(name = "ServiceID")
    public String serviceID;
    /**
     * The field name is lower case, but the XML attribute and the accessor names keep POIID.
     */
    @XmlAttribute(name = "POIID", required = true)
    public String poiid;
    @XmlAttribute(name = "DeviceID")
    public String deviceID;
    @XmlAttribute(name = "SaleID", required = true)
    public String saleID;

    public String getDeviceID() {
        return deviceID;
    }

    public String getMessageCategory() {
        return messageCategory;
    }

    public String getMessageClass() {
        return messageClass;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getPOIID() {
        return poiid;
    }

    public String getProtocolVersion() {
        return protocolVersion;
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

    public void setMessageClass(String messageClass) {
        this.messageClass = messageClass;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setPOIID(String poiid) {
        this.poiid = poiid;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setSaleID(String saleID) {
        this.saleID = saleID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }
}
