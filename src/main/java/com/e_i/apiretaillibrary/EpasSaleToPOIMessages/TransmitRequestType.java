package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A request to transmit Message to DestinationAddress. Message, DestinationAddress and
 * MaximumTransmitTime are required by annotation only; the setters accept null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransmitRequestType", propOrder = {
        "message"
})
public class TransmitRequestType {

    // By JAXB default a byte array is written as base64 text in the XML.
    @XmlElement(name = "Message", required = true)
    public byte[] message;
    @XmlAttribute(name = "DestinationAddress", required = true)
    public String destinationAddress;
    @XmlAttribute(name = "WaitResponseFlag")
    public Boolean waitResponseFlag;
    // BigInteger places no upper bound on the value, and no range check is made here.
    @XmlAttribute(name = "MaximumTransmitTime", required = true)
    public BigInteger maximumTransmitTime;

    /**
     * Gets the value of the message property.
     *
     * @return possible object is
     * byte[]
     */
    public byte[] getMessage() {
        // Returns the stored array itself, so changes the caller makes to it alter this request.
        return message;
    }

    /**
     * Sets the value of the message property.
     *
     * @param value allowed object is
     *              byte[]
     */
    public void setMessage(byte[] value) {
        this.message = value;
    }

    /**
     * Gets the value of the destinationAddress property.
     *
     * @return possible object is
     */
    public String getDestinationAddress() {
        return destinationAddress;
    }

    /**
     * Sets the value of the destinationAddress property.
     *
     * @param value allowed object is
     */
    public void setDestinationAddress(String value) {
        this.destinationAddress = value;
    }

    /**
     * Gets the value of the waitResponseFlag property.
     *
     * @return possible object is
     */
    public boolean isWaitResponseFlag() {
        // Unset reads as false; the field stays null, so WaitResponseFlag is omitted on output.
        if (waitResponseFlag == null) {
            return false;
        } else {
            return waitResponseFlag;
        }
    }

    /**
     * Sets the value of the waitResponseFlag property.
     *
     * @param value allowed object is
     */
    public void setWaitResponseFlag(Boolean value) {
        this.waitResponseFlag = value;
    }

    /**
     * Gets the value of the maximumTransmitTime property.
     *
     * @return possible object is
     */
    public BigInteger getMaximumTransmitTime() {
        return maximumTransmitTime;
    }

    /**
     * Sets the value of the maximumTransmitTime property.
     *
     * @param value allowed object is
     */
    public void setMaximumTransmitTime(BigInteger value) {
        this.maximumTransmitTime = value;
    }

}
