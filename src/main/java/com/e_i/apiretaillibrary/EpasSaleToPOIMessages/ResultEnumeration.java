/*
 * Maps the three result strings Success, Failure and Partial to constants, both for JAXB and for
 * direct conversion in code.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ResultEnumeration")
@XmlEnum
public enum ResultEnumeration {

    @XmlEnumValue("Success")
    SUCCESS("Success"),
    @XmlEnumValue("Failure")
    FAILURE("Failure"),
    @XmlEnumValue("Partial")
    PARTIAL("Partial");
    private final String value;

    ResultEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive lookup. "Partial" gives PARTIAL, while "partial" or null throws
     * IllegalArgumentException.
     */
    public static ResultEnumeration fromValue(String v) {
        for (ResultEnumeration c: ResultEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
