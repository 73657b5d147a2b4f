/*
 * Binds the three message class values Service, Device and Event to enum constants for XML.
 * value() gives the XML text and fromValue reverses it.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MessageClassEnumeration")
@XmlEnum
public enum MessageClassEnumeration {

    @XmlEnumValue("Service")
    SERVICE("Service"),
    @XmlEnumValue("Device")
    DEVICE("Device"),
    @XmlEnumValue("Event")
    EVENT("Event");
    private final String value;

    MessageClassEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Succeeds only on an exact match of one of the three strings, and anything else throws
     * IllegalArgumentException.
     */
    public static MessageClassEnumeration fromValue(String v) {
        for (MessageClassEnumeration c: MessageClassEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
