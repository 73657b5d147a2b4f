/*
 * Lists the sale system's capabilities as constants mapped to their XML strings, covering cashier,
 * customer, printer and card reader devices. value() and fromValue() convert between a constant
 * and its text.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SaleCapabilitiesEnumeration")
@XmlEnum
public enum SaleCapabilitiesEnumeration {

    @XmlEnumValue("CashierStatus")
    CASHIER_STATUS("CashierStatus"),

    /**
     * Cashier Devices
     * 
     */
    @XmlEnumValue("CashierError")
    CASHIER_ERROR("CashierError"),
    @XmlEnumValue("CashierDisplay")
    CASHIER_DISPLAY("CashierDisplay"),
    @XmlEnumValue("POIReplication")
    POI_REPLICATION("POIReplication"),
    @XmlEnumValue("CashierInput")
    CASHIER_INPUT("CashierInput"),

    /**
     * Customer Devices
     * 
     */
    @XmlEnumValue("CustomerAssistance")
    CUSTOMER_ASSISTANCE("CustomerAssistance"),
    @XmlEnumValue("CustomerDisplay")
    CUSTOMER_DISPLAY("CustomerDisplay"),
    @XmlEnumValue("CustomerError")
    CUSTOMER_ERROR("CustomerError"),
    @XmlEnumValue("CustomerInput")
    CUSTOMER_INPUT("CustomerInput"),

    /**
     * Printer Devices
     * 
     */
    @XmlEnumValue("PrinterReceipt")
    PRINTER_RECEIPT("PrinterReceipt"),
    @XmlEnumValue("PrinterDocument")
    PRINTER_DOCUMENT("PrinterDocument"),
    @XmlEnumValue("PrinterVoucher")
    PRINTER_VOUCHER("PrinterVoucher"),

    /**
     * CardReader Devices
     * 
     */
    @XmlEnumValue("MagStripe")
    MAG_STRIPE("MagStripe"),
    ICC("ICC"),
    @XmlEnumValue("EMVContactless")
    EMV_CONTACTLESS("EMVContactless");
    /**
     * The XML text for each constant, which value() returns and fromValue() compares against.
     */
    private final String value;

    SaleCapabilitiesEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear scan over all constants. "EMVContactless" returns EMV_CONTACTLESS and "ICC" returns
     * ICC, while a differently cased, unlisted or null string throws IllegalArgumentException.
     */
    public static SaleCapabilitiesEnumeration fromValue(String v) {
        for (SaleCapabilitiesEnumeration c: SaleCapabilitiesEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
