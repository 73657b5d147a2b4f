/*
 * Reports device status as a JAXB-bound object with a required GlobalStatus, an optional
 * PrinterStatus, five Boolean flags and any number of CashHandlingDevice elements. The flags are
 * boxed Booleans and their is-accessors return null when the attribute was absent. This differs
 * from OutputTextType.isEndOfLineFlag, which substitutes true. Callers must check for null before
 * treating a flag as a primitive boolean.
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
 * Status of the device, including the printer, PED and the card reader.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "POIStatusType", propOrder = {"cashHandlingDevice"})
public class POIStatusType {

    // Repeated element: each list entry becomes one CashHandlingDevice element, and an empty or
    // null list writes none.
    @XmlElement(name = "CashHandlingDevice")
    public List<CashHandlingDeviceType> cashHandlingDevice;
    @XmlAttribute(name = "GlobalStatus", required = true)
    public String globalStatus;
    @XmlAttribute(name = "PrinterStatus")
    public String printerStatus;
    // Null means the attribute was absent, which is distinct from false.
    @XmlAttribute(name = "CardReaderOKFlag")
    public Boolean cardReaderOKFlag;
    // The field name is lower-cased, but its accessors are isPEDOKFlag and setPEDOKFlag.
    @XmlAttribute(name = "PEDOKFlag")
    public Boolean pedokFlag;
    @XmlAttribute(name = "SecurityOKFlag")
    public Boolean securityOKFlag;
    @XmlAttribute(name = "CommunicationOKFlag")
    public Boolean communicationOKFlag;
    @XmlAttribute(name = "FraudPreventionFlag")
    public Boolean fraudPreventionFlag;

    // Creates the list on first call and returns it live; there is no setter, so devices are added
    // through it.
    public List<CashHandlingDeviceType> getCashHandlingDevice() {
        if (cashHandlingDevice == null) {
            cashHandlingDevice = new ArrayList<CashHandlingDeviceType>();
        }
        return this.cashHandlingDevice;
    }

    public String getGlobalStatus() {
        return globalStatus;
    }

    public String getPrinterStatus() {
        return printerStatus;
    }

    // Writing "if (status.isCardReaderOKFlag())" unboxes the result and throws
    // NullPointerException when the attribute was absent.
    public Boolean isCardReaderOKFlag() {
        return cardReaderOKFlag;
    }

    public Boolean isCommunicationOKFlag() {
        return communicationOKFlag;
    }

    public Boolean isFraudPreventionFlag() {
        return fraudPreventionFlag;
    }

    public Boolean isPEDOKFlag() {
        return pedokFlag;
    }

    public Boolean isSecurityOKFlag() {
        return securityOKFlag;
    }

    public void setCardReaderOKFlag(Boolean value) {
        this.cardReaderOKFlag = value;
    }

    public void setCommunicationOKFlag(Boolean value) {
        this.communicationOKFlag = value;
    }

    public void setFraudPreventionFlag(Boolean value) {
        this.fraudPreventionFlag = value;
    }

    public void setGlobalStatus(String value) {
        this.globalStatus = value;
    }

    public void setPEDOKFlag(Boolean value) {
        this.pedokFlag = value;
    }

    public void setPrinterStatus(String value) {
        this.printerStatus = value;
    }

    public void setSecurityOKFlag(Boolean value) {
        this.securityOKFlag = value;
    }

}
