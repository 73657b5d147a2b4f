/*
 * Binds the three message types Request, Response and Notification to their XML strings. value()
 * returns a constant's string and fromValue looks a constant up from it.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MessageTypeEnumeration")
@XmlEnum
public enum MessageTypeEnumeration {

    @XmlEnumValue("Request")
    REQUEST("Request"),
    @XmlEnumValue("Response")
    RESPONSE("Response"),
    @XmlEnumValue("Notification")
    NOTIFICATION("Notification");
    private final String value;

    MessageTypeEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Checks each of the three constants for an exact match and throws IllegalArgumentException on
     * any miss, including null.
     */
    public static MessageTypeEnumeration fromValue(String v) {
        for (MessageTypeEnumeration c: MessageTypeEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
