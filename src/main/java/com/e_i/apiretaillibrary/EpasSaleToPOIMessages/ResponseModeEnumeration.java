/*
 * Maps the four response mode strings in XML to constants. value() gives the text and fromValue()
 * parses it back.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ResponseModeEnumeration")
@XmlEnum
public enum ResponseModeEnumeration {

    @XmlEnumValue("NotRequired")
    NOT_REQUIRED("NotRequired"),
    @XmlEnumValue("Immediate")
    IMMEDIATE("Immediate"),
    @XmlEnumValue("PrintEnd")
    PRINT_END("PrintEnd"),
    @XmlEnumValue("SoundEnd")
    SOUND_END("SoundEnd");
    private final String value;

    ResponseModeEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match over values(). For example, "PrintEnd" gives PRINT_END, while
     * "printend", an unlisted word or null throws IllegalArgumentException.
     */
    public static ResponseModeEnumeration fromValue(String v) {
        for (ResponseModeEnumeration c: ResponseModeEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
