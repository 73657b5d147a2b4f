package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Both attributes are plain strings marked required. TimeStamp is not parsed or checked here, and
 * the setters accept null despite the required flag.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionIdentificationType")
public class TransactionIdentificationType {

    @XmlAttribute(name = "TransactionID", required = true)
    public String transactionID;
    @XmlAttribute(name = "TimeStamp", required = true)
    public String timeStamp;

    /**
     * Gets the value of the timeStamp property.
     *
     * @return possible object is
     */
    public String getTimeStamp() {
        return timeStamp;
    }

    /**
     * Sets the value of the timeStamp property.
     *
     * @param value allowed object is
     */
    public void setTimeStamp(String value) {
        this.timeStamp = value;
    }

    /**
     * Gets the value of the transactionID property.
     *
     * @return possible object is
     */
    public String getTransactionID() {
        return transactionID;
    }

    /**
     * Sets the value of the transactionID property.
     *
     * @param value allowed object is
     */
    public void setTransactionID(String value) {
        this.transactionID = value;
    }

}
