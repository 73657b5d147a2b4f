package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AccountTypeEnumeration.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="AccountTypeEnumeration"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="Default"/&gt;
 *     &lt;enumeration value="Savings"/&gt;
 *     &lt;enumeration value="Checking"/&gt;
 *     &lt;enumeration value="CreditCard"/&gt;
 *     &lt;enumeration value="Universal"/&gt;
 *     &lt;enumeration value="Investment"/&gt;
 *     &lt;enumeration value="CardTotals"/&gt;
 *     &lt;enumeration value="EpurseCard"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "AccountTypeEnumeration")
@XmlEnum
public enum AccountTypeEnumeration {

    @XmlEnumValue("Default")
    DEFAULT("Default"),
    @XmlEnumValue("Savings")
    SAVINGS("Savings"),
    @XmlEnumValue("Checking")
    CHECKING("Checking"),

    /**
     * <p>Description:
     * Type Credit card result.
     * 
     */
    @XmlEnumValue("CreditCard")
    CREDIT_CARD("CreditCard"),

    /**
     * <p>Description:
     * Type Universal Account total.
     * 
     */
    @XmlEnumValue("Universal")
    UNIVERSAL("Universal"),

    /**
     * <p>Description:
     * Type Investment Account total.
     * 
     */
    @XmlEnumValue("Investment")
    INVESTMENT("Investment"),

    /**
     * <p>Description:
     * Type Card total.
     * 
     */
    @XmlEnumValue("CardTotals")
    CARD_TOTALS("CardTotals"),

    /**
     * <p>Description:
     * Type ePurse result.
     * 
     */
    @XmlEnumValue("EpurseCard")
    EPURSE_CARD("EpurseCard");
    /**
     * The exact text written to and read from the XML.
     */
    private final String value;

    AccountTypeEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive, e.g. "CreditCard" gives CREDIT_CARD while
     * "creditcard" throws. A null or unknown value throws IllegalArgumentException.
     */
    public static AccountTypeEnumeration fromValue(String v) {
        for (AccountTypeEnumeration c: AccountTypeEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
