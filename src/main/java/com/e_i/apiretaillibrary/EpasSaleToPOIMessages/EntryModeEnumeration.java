/*
 * Maps each XML entry-mode string to a Java constant for JAXB, and back again. Each constant keeps
 * the exact string its @XmlEnumValue names, and fromValue turns such a string back into its
 * constant.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EntryModeEnumeration")
@XmlEnum
public enum EntryModeEnumeration {

    @XmlEnumValue("RFID")
    RFID("RFID"),
    @XmlEnumValue("Keyed")
    KEYED("Keyed"),
    @XmlEnumValue("Manual")
    MANUAL("Manual"),
    @XmlEnumValue("File")
    FILE("File"),
    @XmlEnumValue("Scanned")
    SCANNED("Scanned"),
    @XmlEnumValue("MagStripe")
    MAG_STRIPE("MagStripe"),
    @XmlEnumValue("ICC")
    ICC("ICC"),
    @XmlEnumValue("SynchronousICC")
    SYNCHRONOUS_ICC("SynchronousICC"),
    @XmlEnumValue("Tapped")
    TAPPED("Tapped"),
    @XmlEnumValue("Contactless")
    CONTACTLESS("Contactless"),
    @XmlEnumValue("Mobile")
    MOBILE("Mobile");
    private final String value;

    EntryModeEnumeration(String v) {
        value = v;
    }

    /**
     * Runs a linear, case-sensitive search over the stored strings. fromValue("MagStripe") gives
     * MAG_STRIPE, while "magstripe" or an unknown string throws IllegalArgumentException carrying
     * that string; null also throws, since no constant's value equals null.
     */
    public static EntryModeEnumeration fromValue(String v) {
        for (var c : EntryModeEnumeration.values()) {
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
