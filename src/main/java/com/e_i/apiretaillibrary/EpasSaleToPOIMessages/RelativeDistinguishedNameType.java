/*
 * Binds one attribute type/value pair to XML as two required child elements, AttributeType then
 * AttributeValue, both kept as plain strings in public fields that JAXB accesses directly.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder writes AttributeType before AttributeValue. required marks the elements in the
 * generated schema, but a field left null is simply omitted when marshalled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelativeDistinguishedNameType", propOrder = {
    "attributeType",
    "attributeValue"
})

public class RelativeDistinguishedNameType {

    @XmlElement(name = "AttributeType", required = true)
    public String attributeType;
    @XmlElement(name = "AttributeValue", required = true)
    public String attributeValue;

    /**
     * Gets the value of the attributeType property.
     * 
     */
    public String getAttributeType() {
        return attributeType;
    }

    /**
     * Gets the value of the attributeValue property.
     * 
     */
    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeType(String value) {
        this.attributeType = value;
    }

    public void setAttributeValue(String value) {
        this.attributeValue = value;
    }

}
