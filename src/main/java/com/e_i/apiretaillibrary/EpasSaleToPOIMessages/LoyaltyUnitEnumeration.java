/*
 * Binds the two loyalty units to their XML strings "Point" and "Monetary".
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "LoyaltyUnitEnumeration")
@XmlEnum
public enum LoyaltyUnitEnumeration {

    @XmlEnumValue("Point")
    POINT("Point"),
    @XmlEnumValue("Monetary")
    MONETARY("Monetary");
    private final String value;

    LoyaltyUnitEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Performs an exact, case-sensitive lookup. "Monetary" gives MONETARY, while "monetary", null
     * or any other text throws IllegalArgumentException.
     */
    public static LoyaltyUnitEnumeration fromValue(String v) {
        for (LoyaltyUnitEnumeration c: LoyaltyUnitEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
