/*
 * Maps each POI capability constant to the exact text used in XML, both for JAXB through the
 * annotations and for code through value() and fromValue. fromValue scans values() in declaration
 * order and compares case-sensitively. Unknown text throws IllegalArgumentException, and so does
 * null, because equals(null) is false for every constant.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/*
Represents the possible POI capabilities.
• CashierDisplay
• CashierError
• CashierInput
• CustomerDisplay
• CustomerError
• CustomerInput
• PrinterReceipt
• PrinterDocument
• PrinterVoucher
• MagStripe
• ICC
• EMVContactless
• CashHandling
*/
@XmlEnum
@XmlType(name = "POICapabilitiesEnumeration")
public enum POICapabilitiesEnumeration {


    @XmlEnumValue("CashierDisplay")
    CASHIER_DISPLAY("CashierDisplay"),
    @XmlEnumValue("CashierError")
    CASHIER_ERROR("CashierError"),
    @XmlEnumValue("CashierInput")
    CASHIER_INPUT("CashierInput"),
    @XmlEnumValue("CustomerDisplay")
    CUSTOMER_DISPLAY("CustomerDisplay"),
    @XmlEnumValue("CustomerError")
    CUSTOMER_ERROR("CustomerError"),
    @XmlEnumValue("CustomerInput")
    CUSTOMER_INPUT("CustomerInput"),
    @XmlEnumValue("PrinterReceipt")
    PRINTER_RECEIPT("PrinterReceipt"),
    @XmlEnumValue("PrinterDocument")
    PRINTER_DOCUMENT("PrinterDocument"),
    @XmlEnumValue("PrinterVoucher")
    PRINTER_VOUCHER("PrinterVoucher"),
    @XmlEnumValue("MagStripe")
    MAG_STRIPE("MagStripe"),
    ICC("ICC"),
    @XmlEnumValue("EMVContactless")
    EMV_CONTACTLESS("EMVContactless"),
    @XmlEnumValue("CashHandling")
    CASH_HANDLING("CashHandling");
    /**
     * The wire text read by value() and matched by fromValue.
     */
    private final String value;

    POICapabilitiesEnumeration(String v) {
        value = v;
    }

    /**
     * A lookup of "icc" or "Icc" throws, since only the exact "ICC" matches.
     */
    public static POICapabilitiesEnumeration fromValue(String v) {
        for (POICapabilitiesEnumeration c : POICapabilitiesEnumeration.values()) {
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
