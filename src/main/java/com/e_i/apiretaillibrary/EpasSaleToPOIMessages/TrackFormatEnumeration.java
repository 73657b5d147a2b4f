/*
 * Maps each track-format string in the XML messages to an enum constant and back; JAXB binds the
 * strings through the annotations, while fromValue and value() convert them in code.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TrackFormatEnumeration")
@XmlEnum
public enum TrackFormatEnumeration {


    ISO("ISO"),
    @XmlEnumValue("JIS-I")
    JIS_I("JIS-I"),
    @XmlEnumValue("JIS-II")
    JIS_II("JIS-II"),
    AAMVA("AAMVA"),
    @XmlEnumValue("CMC-7")
    CMC_7("CMC-7"),
    @XmlEnumValue("E-13B")
    E_13_B("E-13B");
    private final String value;

    TrackFormatEnumeration(String value) {
        this.value = value;
    }

    public static TrackFormatEnumeration fromValue(String v) {
        for (TrackFormatEnumeration c : TrackFormatEnumeration.values()) {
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
