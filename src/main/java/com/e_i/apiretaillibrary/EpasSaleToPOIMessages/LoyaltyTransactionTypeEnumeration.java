/*
 * Maps the six loyalty transaction kinds (three actions and a refund for each) to the exact
 * strings used in XML. value() and fromValue convert in both directions.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "LoyaltyTransactionTypeEnumeration")
@XmlEnum
public enum LoyaltyTransactionTypeEnumeration {

    @XmlEnumValue("Award")
    AWARD("Award"),
    @XmlEnumValue("Rebate")
    REBATE("Rebate"),
    @XmlEnumValue("Redemption")
    REDEMPTION("Redemption"),
    @XmlEnumValue("AwardRefund")
    AWARD_REFUND("AwardRefund"),
    @XmlEnumValue("RebateRefund")
    REBATE_REFUND("RebateRefund"),
    @XmlEnumValue("RedemptionRefund")
    REDEMPTION_REFUND("RedemptionRefund");
    private final String value;

    LoyaltyTransactionTypeEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants in declaration order for an exact, case-sensitive match. "award" or null
     * finds nothing and throws IllegalArgumentException with the input as its message.
     */
    public static LoyaltyTransactionTypeEnumeration fromValue(String v) {
        for (LoyaltyTransactionTypeEnumeration c: LoyaltyTransactionTypeEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
