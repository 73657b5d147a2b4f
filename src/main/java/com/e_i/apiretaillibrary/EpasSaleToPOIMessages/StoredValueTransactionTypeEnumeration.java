/*
 * Binds the six stored-value transaction kinds to their XML strings; value() gives the string for
 * a constant, and fromValue() turns a string read from a message back into the constant.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "StoredValueTransactionTypeEnumeration")
@XmlEnum
public enum StoredValueTransactionTypeEnumeration {

    @XmlEnumValue("Reserve")
    RESERVE("Reserve"),
    @XmlEnumValue("Activate")
    ACTIVATE("Activate"),
    @XmlEnumValue("Load")
    LOAD("Load"),
    @XmlEnumValue("Unload")
    UNLOAD("Unload"),
    @XmlEnumValue("Reverse")
    REVERSE("Reverse"),
    @XmlEnumValue("Duplicate")
    DUPLICATE("Duplicate");
    private final String value;

    StoredValueTransactionTypeEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Searches values() one by one, and only an exact match succeeds: "Load" gives LOAD, while
     * "load" or " Load" throws IllegalArgumentException carrying the rejected text.
     */
    public static StoredValueTransactionTypeEnumeration fromValue(String v) {
        for (StoredValueTransactionTypeEnumeration c: StoredValueTransactionTypeEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
