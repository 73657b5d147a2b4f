/*
 * Lists the transaction types as enum constants, each holding the exact string that JAXB writes to
 * and reads from the XML through its @XmlEnumValue. fromValue turns a string back into a constant
 * and value() returns the string, so the two are inverse for every constant listed.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TransactionTypeEnumeration")
@XmlEnum
public enum TransactionTypeEnumeration {


    @XmlEnumValue("Debit")
    DEBIT("Debit"),
    @XmlEnumValue("Credit")
    CREDIT("Credit"),
    @XmlEnumValue("ReverseDebit")
    REVERSE_DEBIT("ReverseDebit"),
    @XmlEnumValue("ReverseCredit")
    REVERSE_CREDIT("ReverseCredit"),
    @XmlEnumValue("OneTimeReservation")
    ONE_TIME_RESERVATION("OneTimeReservation"),
    /**
     * JAXB and fromValue both match only this exact spelling of the string, so any other spelling
     * of the word fails to map.
     */
    @XmlEnumValue("CompletedDeffered")
    COMPLETED_DEFFERED("CompletedDeffered"),
    @XmlEnumValue("FirstReservation")
    FIRST_RESERVATION("FirstReservation"),
    @XmlEnumValue("UpdateReservation")
    UPDATE_RESERVATION("UpdateReservation"),
    @XmlEnumValue("CompletedReservation")
    COMPLETED_RESERVATION("CompletedReservation"),
    @XmlEnumValue("CashAdvance")
    CASH_ADVANCE("CashAdvance"),
    @XmlEnumValue("IssuerInstalment")
    ISSUER_INSTALMENT("IssuerInstalment"),
    @XmlEnumValue("Declined")
    DECLINED("Declined"),
    @XmlEnumValue("Failed")
    FAILED("Failed"),
    @XmlEnumValue("Award")
    AWARD("Award"),
    @XmlEnumValue("ReverseAward")
    REVERSE_AWARD("ReverseAward"),
    @XmlEnumValue("Redemption")
    REDEMPTION("Redemption"),
    @XmlEnumValue("ReverseRedemption")
    REVERSE_REDEMPTION("ReverseRedemption"),
    @XmlEnumValue("Rebate")
    REBATE("Rebate"),
    @XmlEnumValue("ReverseRebate")
    REVERSE_REBATE("ReverseRebate");
    private final String value;

    TransactionTypeEnumeration(String value) {
        this.value = value;
    }

    /**
     * Linear scan over the 19 constants; an unknown, differently cased or null string reaches the
     * end and throws an IllegalArgumentException that carries the input.
     */
    public static TransactionTypeEnumeration fromValue(String v) {
        for (TransactionTypeEnumeration c : TransactionTypeEnumeration.values()) {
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
