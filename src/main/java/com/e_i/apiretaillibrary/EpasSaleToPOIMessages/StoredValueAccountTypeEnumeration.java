/*
 * Maps each stored-value account kind to the exact XML string JAXB reads and writes, and lets
 * callers convert between a constant and that string with value() and fromValue().
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "StoredValueAccountTypeEnumeration")
@XmlEnum
public enum StoredValueAccountTypeEnumeration {

    @XmlEnumValue("GiftCard")
    GIFT_CARD("GiftCard"),
    @XmlEnumValue("PhoneCard")
    PHONE_CARD("PhoneCard"),
    @XmlEnumValue("Other")
    OTHER("Other");
    private final String value;

    StoredValueAccountTypeEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants in declaration order and compares case-sensitively, so "giftcard" or
     * null matches nothing and throws IllegalArgumentException.
     */
    public static StoredValueAccountTypeEnumeration fromValue(String v) {
        for (StoredValueAccountTypeEnumeration c: StoredValueAccountTypeEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
