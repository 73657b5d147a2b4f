/*
 * Lists the three terminal environments with the XML spelling JAXB uses for each; for example,
 * SEMI_ATTENDED is written as "SemiAttended". value() and fromValue() convert in both directions.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TerminalEnvironmentEnumeration")
@XmlEnum
public enum TerminalEnvironmentEnumeration {

    @XmlEnumValue("Attended")
    ATTENDED("Attended"),
    @XmlEnumValue("SemiAttended")
    SEMI_ATTENDED("SemiAttended"),
    @XmlEnumValue("Unattended")
    UNATTENDED("Unattended");
    private final String value;

    TerminalEnvironmentEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Only an exact, case-sensitive match returns a constant; null or any other text ends in
     * IllegalArgumentException.
     */
    public static TerminalEnvironmentEnumeration fromValue(String v) {
        for (TerminalEnvironmentEnumeration c: TerminalEnvironmentEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
