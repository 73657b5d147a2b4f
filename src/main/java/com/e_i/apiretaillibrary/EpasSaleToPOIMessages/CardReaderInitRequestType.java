/*
 * Holds a card reader initialisation request for XML binding: optional forced entry modes,
 * optional display output and three optional attributes. The two Boolean flags are read
 * differently, since isLeaveCardFlag turns an absent value into true while isWarmResetFlag returns
 * the raw, possibly null, value.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CardReaderInitRequestType", propOrder = {
    "forceEntryMode",
    "displayOutput"
})
public class CardReaderInitRequestType {

    // Bound by element reference, so each list entry is a JAXBElement whose own name and value
    // decide the XML element written, and each value is itself a list of strings.
    @XmlElementRef(name = "ForceEntryMode", type = JAXBElement.class, required = false)
    public List<JAXBElement<List<String>>> forceEntryMode;
    @XmlElement(name = "DisplayOutput")
    public DisplayOutputType displayOutput;
    // BigInteger keeps any size of integer; null leaves the attribute out.
    @XmlAttribute(name = "MaxWaitingTime")
    public BigInteger maxWaitingTime;
    @XmlAttribute(name = "LeaveCardFlag")
    public Boolean leaveCardFlag;
    @XmlAttribute(name = "WarmResetFlag")
    public Boolean warmResetFlag;

    public DisplayOutputType getDisplayOutput() {
        return displayOutput;
    }

    // Lazily creates and returns the live list; callers add JAXBElement entries to it since there
    // is no setter.
    public List<JAXBElement<List<String>>> getForceEntryMode() {
        if (forceEntryMode == null) {
            forceEntryMode = new ArrayList();
        }
        return this.forceEntryMode;
    }

    public BigInteger getMaxWaitingTime() {
        return maxWaitingTime;
    }

    // Null maps to true: after setLeaveCardFlag(null) this returns true, yet the marshalled XML
    // carries no LeaveCardFlag attribute.
    public boolean isLeaveCardFlag() {
        if (leaveCardFlag == null) {
            return true;
        } else {
            return leaveCardFlag;
        }
    }

    // Returns the boxed value with no default, so callers must handle null before unboxing.
    public Boolean isWarmResetFlag() {
        return warmResetFlag;
    }

    public void setDisplayOutput(DisplayOutputType value) {
        this.displayOutput = value;
    }

    public void setLeaveCardFlag(Boolean value) {
        this.leaveCardFlag = value;
    }

    public void setMaxWaitingTime(BigInteger value) {
        this.maxWaitingTime = value;
    }

    public void setWarmResetFlag(Boolean value) {
        this.warmResetFlag = value;
    }

}
