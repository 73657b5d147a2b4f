package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/*
It specifies the required PIN processing:
o PINVerify
o PINVerifyOnly
o PINEnter
*/
@XmlEnum
@XmlType(name = "PINRequestTypeEnumeration")
public enum PINRequestTypeEnumeration {


    /**
     * Process normal PIN verification
     */
    @XmlEnumValue("PINVerify")
    PIN_VERIFY("PINVerify"),

    /**
     * Only verify the PIN
     */
    @XmlEnumValue("PINVerifyOnly")
    PIN_VERIFY_ONLY("PINVerifyOnly"),

    /**
     * Prompt for the PIN
     */
    @XmlEnumValue("PINEnter")
    PIN_ENTER("PINEnter");
    private final String value;

    PINRequestTypeEnumeration(String v) {
        value = v;
    }

    /**
     * Exact, case-sensitive lookup; null or an unknown name throws IllegalArgumentException.
     */
    public static PINRequestTypeEnumeration fromValue(String v) {
        for (PINRequestTypeEnumeration c : PINRequestTypeEnumeration.values()) {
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
