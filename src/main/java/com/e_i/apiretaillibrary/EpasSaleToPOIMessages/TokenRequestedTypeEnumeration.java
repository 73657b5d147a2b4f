/*
 * Holds the two token kinds, each tied to its XML string, so JAXB and callers of value() and
 * fromValue() share one spelling.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TokenRequestedTypeEnumeration")
@XmlEnum
public enum TokenRequestedTypeEnumeration {

    @XmlEnumValue("Transaction")
    TRANSACTION("Transaction"),
    @XmlEnumValue("Customer")
    CUSTOMER("Customer");
    private final String value;

    TokenRequestedTypeEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Returns TRANSACTION for "Transaction" and CUSTOMER for "Customer"; anything else, null
     * included, throws IllegalArgumentException.
     */
    public static TokenRequestedTypeEnumeration fromValue(String v) {
        for (TokenRequestedTypeEnumeration c: TokenRequestedTypeEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
