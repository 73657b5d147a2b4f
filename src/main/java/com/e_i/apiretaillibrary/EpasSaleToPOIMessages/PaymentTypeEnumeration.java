package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PaymentTypeEnumeration.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <pre>
 * &lt;simpleType name="PaymentTypeEnumeration">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Normal"/>
 *     &lt;enumeration value="Refund"/>
 *     &lt;enumeration value="OneTimeReservation"/>
 *     &lt;enumeration value="FirstReservation"/>
 *     &lt;enumeration value="UpdateReservation"/>
 *     &lt;enumeration value="Completion"/>
 *     &lt;enumeration value="CashAdvance"/>
 *     &lt;enumeration value="CashDeposit"/>
 *     &lt;enumeration value="Recurring"/>
 *     &lt;enumeration value="Instalment"/>
 *     &lt;enumeration value="IssuerInstalment"/>
 *     &lt;enumeration value="PaidOut"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 *
 */
@XmlType(name = "PaymentTypeEnumeration")
@XmlEnum
public enum PaymentTypeEnumeration {


    /**
     * The transaction is a normal payment. Default value
     *
     */
    @XmlEnumValue("Normal")
    NORMAL("Normal"),

    /**
     * The transaction is a refund.
     *
     */
    @XmlEnumValue("Refund")
    REFUND("Refund"),

    /**
     * The transaction is a one time reservation.
     *
     */
    @XmlEnumValue("OneTimeReservation")
    ONE_TIME_RESERVATION("OneTimeReservation"),

    /**
     * The transaction is to make a first reservation.
     *
     */
    @XmlEnumValue("FirstReservation")
    FIRST_RESERVATION("FirstReservation"),

    /**
     * The transaction is to make a update of a reservation.
     *
     */
    @XmlEnumValue("UpdateReservation")
    UPDATE_RESERVATION("UpdateReservation"),

    /**
     * The transaction is to make a completion of a reservation.
     *
     */
    @XmlEnumValue("Completion")
    COMPLETION("Completion"),

    /**
     * The transaction is a cash advance.
     *
     */
    @XmlEnumValue("CashAdvance")
    CASH_ADVANCE("CashAdvance"),

    /**
     * The transaction is a cash deposit.
     *
     */
    @XmlEnumValue("CashDeposit")
    CASH_DEPOSIT("CashDeposit"),

    /**
     * The transaction is a recurring payment.
     *
     */
    @XmlEnumValue("Recurring")
    RECURRING("Recurring"),

    /**
     * The transaction is a payment by instalments.
     *
     */
    @XmlEnumValue("Instalment")
    INSTALMENT("Instalment"),

    /**
     * The transaction is a payment by an issuer instalment.
     *
     */
    @XmlEnumValue("IssuerInstalment")
    ISSUER_INSTALMENT("IssuerInstalment"),

    /**
     * The transaction pays out money to the user.
     *
     */
    @XmlEnumValue("PaidOut")
    PAID_OUT("PaidOut");
    private final String value;

    PaymentTypeEnumeration(String v) {
        value = v;
    }

    /**
     * Maps XML text back to a constant by exact, case-sensitive match. Input such as "normal", or
     * a null argument, throws IllegalArgumentException carrying the argument as its message.
     */
    public static PaymentTypeEnumeration fromValue(String v) {
        // values() returns a fresh array on each call; with twelve constants the linear scan stays
        // cheap.
        for (var c : PaymentTypeEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

    /**
     * Use this, not name(), when filling the String attributes such as
     * PaymentResultType.paymentType. name() gives "CASH_ADVANCE" where the schema expects
     * "CashAdvance".
     */
    public String value() {
        return value;
    }

}
