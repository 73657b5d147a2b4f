/*
 * XML enumeration of loyalty handling modes, with each constant bound to its exact text in the
 * XML.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "LoyaltyHandlingEnumeration")
@XmlEnum
public enum LoyaltyHandlingEnumeration {

    @XmlEnumValue("Forbidden")
    FORBIDDEN("Forbidden"),

    @XmlEnumValue("Processed")
    PROCESSED("Processed"),

    @XmlEnumValue("Allowed")
    ALLOWED("Allowed"),

    @XmlEnumValue("Proposed")
    PROPOSED("Proposed"),

    @XmlEnumValue("Required")
    REQUIRED("Required");
    private final String value;

    LoyaltyHandlingEnumeration(String v) {
        value = v;
    }

    /**
     * Linear scan with case-sensitive equals. "Allowed" returns ALLOWED, while "allowed", unknown
     * text or null throws IllegalArgumentException with the input as its message.
     */
    public static LoyaltyHandlingEnumeration fromValue(String v) {
        for (LoyaltyHandlingEnumeration c : LoyaltyHandlingEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

    /**
     * Returns the XML text, the inverse of fromValue.
     */
    public String value() {
        return value;
    }

}
