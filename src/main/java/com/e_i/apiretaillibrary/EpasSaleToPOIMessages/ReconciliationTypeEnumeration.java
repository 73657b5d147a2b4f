/*
 * Maps the four reconciliation type strings used in XML to Java constants. JAXB uses
 * @XmlEnumValue, while value() and fromValue() convert raw strings in code.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ReconciliationTypeEnumeration")
@XmlEnum
public enum ReconciliationTypeEnumeration {

    @XmlEnumValue("SaleReconciliation")
    SALE_RECONCILIATION("SaleReconciliation"),
    @XmlEnumValue("AcquirerSynchronisation")
    ACQUIRER_SYNCHRONISATION("AcquirerSynchronisation"),
    @XmlEnumValue("AcquirerReconciliation")
    ACQUIRER_RECONCILIATION("AcquirerReconciliation"),
    @XmlEnumValue("PreviousReconciliation")
    PREVIOUS_RECONCILIATION("PreviousReconciliation");
    private final String value;

    ReconciliationTypeEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear, case-sensitive scan over values(). For example, "SaleReconciliation" yields
     * SALE_RECONCILIATION, while "salereconciliation" or null matches nothing and throws
     * IllegalArgumentException with the input as its message.
     */
    public static ReconciliationTypeEnumeration fromValue(String v) {
        for (ReconciliationTypeEnumeration c: ReconciliationTypeEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
