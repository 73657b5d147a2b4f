/*
 * Holds a card reader power-off request for XML binding: an optional maximum waiting time
 * attribute and an optional display output element, each with a plain getter and setter.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CardReaderPowerOffRequestType", propOrder = {
    "displayOutput"
})
public class CardReaderPowerOffRequestType {

    // Declared before the element field, but only propOrder sets element order and attributes are
    // not in it, so this placement has no effect on output.
    @XmlAttribute(name = "MaxWaitingTime")
    public BigInteger maxWaitingTime;
    @XmlElement(name = "DisplayOutput")
    public DisplayOutputType displayOutput;

    public DisplayOutputType getDisplayOutput() {
        return displayOutput;
    }

    public BigInteger getMaxWaitingTime() {
        return maxWaitingTime;
    }

    public void setDisplayOutput(DisplayOutputType value) {
        this.displayOutput = value;
    }

    public void setMaxWaitingTime(BigInteger value) {
        this.maxWaitingTime = value;
    }

}
