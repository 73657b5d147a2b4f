/*
 * Maps the four reversal reason strings in XML to constants. value() returns the XML text and
 * fromValue() parses it back.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ReversalReasonEnumeration")
@XmlEnum
public enum ReversalReasonEnumeration {

    @XmlEnumValue("CustCancel")
    CUST_CANCEL("CustCancel"),
    @XmlEnumValue("MerchantCancel")
    MERCHANT_CANCEL("MerchantCancel"),
    @XmlEnumValue("Malfunction")
    MALFUNCTION("Malfunction"),
    /**
     * The XML text contains a digit, Unable2Compl, and fromValue accepts only that exact spelling.
     */
    @XmlEnumValue("Unable2Compl")
    UNABLE_2_COMPL("Unable2Compl");
    private final String value;

    ReversalReasonEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Loops over values() comparing with equals, so a null or unlisted string throws
     * IllegalArgumentException with that string as its message.
     */
    public static ReversalReasonEnumeration fromValue(String v) {
        for (ReversalReasonEnumeration c: ReversalReasonEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
