/*
 * Pairs each transaction action string with an enum constant; JAXB reads and writes the strings
 * through @XmlEnumValue, while fromValue and value() convert by hand.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TransactionActionEnumeration")
@XmlEnum
public enum TransactionActionEnumeration {


    @XmlEnumValue("StartTransaction")
    START_TRANSACTION("StartTransaction"),
    @XmlEnumValue("AbortTransaction")
    ABORT_TRANSACTION("AbortTransaction");
    private final String value;

    TransactionActionEnumeration(String value) {
        this.value = value;
    }

    /**
     * Scans the constants in declaration order for an exact, case-sensitive match;
     * "starttransaction" or null finds none and throws IllegalArgumentException.
     */
    public static TransactionActionEnumeration fromValue(String v) {
        for (TransactionActionEnumeration c : TransactionActionEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

    public String value() {
        return value;
    }

}
