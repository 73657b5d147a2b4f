package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for InstalmentTypeEnumeration.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="InstalmentTypeEnumeration">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="EqualInstalments"/>
 *     &lt;enumeration value="InequalInstalments"/>
 *     &lt;enumeration value="DeferredInstalments"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "InstalmentTypeEnumeration")
@XmlEnum
public enum InstalmentTypeEnumeration {


    /**
     * there is a fixed number of payments, the underlying business rules for the computation of payments are the same from the first to the last payment, the primary amount used for the computation is constant over the "lifetime" of this plan.
     */        @XmlEnumValue("EqualInstalments")
    EQUAL_INSTALMENTS("EqualInstalments"),

    /**
     * there is a fixed number of payments,  the underlying business rules are not the same from the 1st to the last payment, or the primary amount may change over the "lifetime" of this plan.
     */        @XmlEnumValue("InequalInstalments")
    INEQUAL_INSTALMENTS("InequalInstalments"),

    /**
     * there is a fixed number of days between the froosewriting and first payment.
     */        @XmlEnumValue("DeferredInstalments")
    DEFERRED_INSTALMENTS("DeferredInstalments");
    /**
     * Holds the XML spelling, which differs from the constant name. For example, EQUAL_INSTALMENTS
     * is written as "EqualInstalments".
     */
    private final String value;

    InstalmentTypeEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the XML spelling exactly and case-sensitively. Input such as "equalinstalments", or
     * a null argument, matches nothing and throws IllegalArgumentException carrying the input.
     */
    public static InstalmentTypeEnumeration fromValue(String v) {
        for (InstalmentTypeEnumeration c: InstalmentTypeEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
