package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PaymentInstrumentTypeEnumeration.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;simpleType name="PaymentInstrumentTypeEnumeration">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Card"/>
 *     &lt;enumeration value="Check"/>
 *     &lt;enumeration value="Mobile"/>
 *     &lt;enumeration value="StoredValue"/>
 *     &lt;enumeration value="Cash"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 *
 */
@XmlType(name = "PaymentInstrumentTypeEnumeration")
@XmlEnum
public enum PaymentInstrumentTypeEnumeration {

    @XmlEnumValue("Card")
    CARD("Card"),
    @XmlEnumValue("Check")
    CHECK("Check"),
    @XmlEnumValue("Mobile")
    MOBILE("Mobile"),
    @XmlEnumValue("StoredValue")
    STORED_VALUE("StoredValue"),
    @XmlEnumValue("Cash")
    CASH("Cash");
    private final String value;

    PaymentInstrumentTypeEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match on the XML text, so "card" fails; a null or unknown value throws
     * IllegalArgumentException carrying the input as message.
     */
    public static PaymentInstrumentTypeEnumeration fromValue(String v) {
        for (PaymentInstrumentTypeEnumeration c : PaymentInstrumentTypeEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
