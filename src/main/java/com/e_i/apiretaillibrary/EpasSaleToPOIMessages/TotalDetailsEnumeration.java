/*
 * Names five detail fields, each paired with the XML string JAXB writes for it; value() and
 * fromValue() convert between a constant and its string.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TotalDetailsEnumeration")
@XmlEnum
public enum TotalDetailsEnumeration {

    POIID("POIID"),
    @XmlEnumValue("SaleID")
    SALE_ID("SaleID"),
    @XmlEnumValue("OperatorID")
    OPERATOR_ID("OperatorID"),
    @XmlEnumValue("ShiftNumber")
    SHIFT_NUMBER("ShiftNumber"),
    @XmlEnumValue("TotalsGroupID")
    TOTALS_GROUP_ID("TotalsGroupID");
    private final String value;

    TotalDetailsEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static TotalDetailsEnumeration fromValue(String v) {
        for (TotalDetailsEnumeration c: TotalDetailsEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
