package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PrinterStatusEnumeration.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <pre>
 * &lt;simpleType name="PrinterStatusEnumeration">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="OK"/>
 *     &lt;enumeration value="PaperLow"/>
 *     &lt;enumeration value="NoPaper"/>
 *     &lt;enumeration value="PaperJam"/>
 *     &lt;enumeration value="OutOfOrder"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 *
 */
@XmlType(name = "PrinterStatusEnumeration")
@XmlEnum
public enum PrinterStatusEnumeration {


    /**
     * The printer is available.
     *
     */
    OK("OK"),

    /**
     * The printer has low paper.
     *
     */
    @XmlEnumValue("PaperLow")
    PAPER_LOW("PaperLow"),

    /**
     * The printer has no paper.
     *
     */
    @XmlEnumValue("NoPaper")
    NO_PAPER("NoPaper"),

    /**
     * The printer has a paper jam.
     *
     */
    @XmlEnumValue("PaperJam")
    PAPER_JAM("PaperJam"),

    /**
     * The printer is out of order.
     *
     */
    @XmlEnumValue("OutOfOrder")
    OUT_OF_ORDER("OutOfOrder");
    private final String value;

    PrinterStatusEnumeration(String v) {
        value = v;
    }

    /**
     * Exact, case-sensitive match. Unknown text or a null argument throws
     * IllegalArgumentException.
     */
    public static PrinterStatusEnumeration fromValue(String v) {
        for (var c : PrinterStatusEnumeration.values()) {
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
