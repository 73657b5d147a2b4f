/*
 * Lists the three services that can be named as enabled, CardAcquisition, Payment and Loyalty,
 * each tied to its exact XML string.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ServicesEnabledEnumeration")
@XmlEnum
public enum ServicesEnabledEnumeration {
    @XmlEnumValue("CardAcquisition")

    CARD_ACQUISITION("CardAcquisition"),
    @XmlEnumValue("Payment")

    PAYMENT("Payment"),
    @XmlEnumValue("Loyalty")

    LOYALTY("Loyalty");
    
    private final String value;

    ServicesEnabledEnumeration(String value) {
        this.value = value;
    }

    public String value() {
        return this.value;
    }

    /**
     * Compares the argument with each constant's value using equals. So fromValue("Payment")
     * yields PAYMENT, while a wrong-case string or null throws an IllegalArgumentException.
     */
    public static ServicesEnabledEnumeration fromValue(String value) {
        for (ServicesEnabledEnumeration servicesEnabledEnumeration : values()) {
            if (servicesEnabledEnumeration.value.equals(value)) {
                return servicesEnabledEnumeration;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
