/*
 * Carries the fields of a card reader APDU request for XML binding. The four required parts and
 * the optional expected length are attributes and the data is the only child element. Getters and
 * setters pass the byte arrays through as they are, with no copying or length checks.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CardReaderAPDURequestType", propOrder = {
        "apduData"
})
public class CardReaderAPDURequestType {

    // A byte[] field with no schema-type annotation is bound by JAXB as base64Binary, so this
    // attribute's text is the base64 form of the bytes.
    @XmlAttribute(name = "APDUClass", required = true)
    public byte[] apduClass;
    @XmlAttribute(name = "APDUInstruction", required = true)
    public byte[] apduInstruction;
    @XmlAttribute(name = "APDUPar1", required = true)
    public byte[] apduPar1;
    @XmlAttribute(name = "APDUPar2", required = true)
    public byte[] apduPar2;
    // Optional, so a null array leaves the attribute out of the marshalled XML.
    @XmlAttribute(name = "APDUExpectedLength")
    public byte[] apduExpectedLength;

    // The only element, so it is the only entry in propOrder.
    @XmlElement(name = "APDUData")
    public byte[] apduData;

    // Returns the stored array itself; changing its contents changes this object.
    public byte[] getAPDUClass() {
        return apduClass;
    }

    public byte[] getAPDUData() {
        return apduData;
    }

    public byte[] getAPDUExpectedLength() {
        return apduExpectedLength;
    }

    public byte[] getAPDUInstruction() {
        return apduInstruction;
    }

    public byte[] getAPDUPar1() {
        return apduPar1;
    }

    public byte[] getAPDUPar2() {
        return apduPar2;
    }

    public void setAPDUClass(byte[] value) {
        this.apduClass = value;
    }

    public void setAPDUData(byte[] value) {
        this.apduData = value;
    }

    public void setAPDUExpectedLength(byte[] value) {
        this.apduExpectedLength = value;
    }

    public void setAPDUInstruction(byte[] value) {
        this.apduInstruction = value;
    }

    public void setAPDUPar1(byte[] value) {
        this.apduPar1 = value;
    }

    public void setAPDUPar2(byte[] value) {
        this.apduPar2 = value;
    }
}
