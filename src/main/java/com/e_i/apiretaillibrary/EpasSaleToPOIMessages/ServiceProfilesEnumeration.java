/*
 * Maps each service profile name used in the XML to a constant. value() gives the wire string, and
 * fromValue turns a string back into its constant.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ServiceProfilesEnumeration")
@XmlEnum
public enum ServiceProfilesEnumeration {
    @XmlEnumValue("Synchro")
    SYNCHRO("Synchro"),
    @XmlEnumValue("Batch")

    BATCH("Batch"),
    @XmlEnumValue("OneTimeRes")

    ONE_TIME_RES("OneTimeRes"),
    @XmlEnumValue("Reservation")

    RESERVATION("Reservation"),
    @XmlEnumValue("Loyalty")

    LOYALTY("Loyalty"),
    @XmlEnumValue("StoredValue")

    STORED_VALUE("StoredValue"),
    /**
     * PIN has no XmlEnumValue, so JAXB uses the constant name PIN, which is the same as its value
     * string.
     */
    PIN("PIN"),
    @XmlEnumValue("CardReader")

    CARD_READER("CardReader"),
    @XmlEnumValue("Sound")

    SOUND("Sound"),
    @XmlEnumValue("Communication")

    COMMUNICATION("Communication");
    
    private final String value;

    ServiceProfilesEnumeration(String value) {
        this.value = value;
    }

    public String value() {
        return this.value;
    }

    /**
     * Performs a linear, case-sensitive search over values(). For example, fromValue("Loyalty")
     * returns LOYALTY, while "loyalty", null or any unknown name throws an
     * IllegalArgumentException whose message is the input.
     */
    public static ServiceProfilesEnumeration fromValue(String value) {
        for (ServiceProfilesEnumeration serviceProfilesEnumeration : values()) {
            if (serviceProfilesEnumeration.value.equals(value)) {
                return serviceProfilesEnumeration;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
