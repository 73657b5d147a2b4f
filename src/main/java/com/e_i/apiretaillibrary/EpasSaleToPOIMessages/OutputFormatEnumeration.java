package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/*
OutputFormat

Specifies the output format, which will be one of the following:

• Text – Simple text. The OutputText elements then define how the text should be displayed.
• XHTML – Formatted text. The OutputXHTML element (XHTML as byte array)
is then used to describe how the text should be displayed.
• BarCode – A barcode. The OutputBarcode element is then used to define how
the barcode should be displayed.
• MessageRef – Reference to a predefined message.
*/
@XmlEnum
@XmlType(name = "OutputFormatEnumeration")
public enum OutputFormatEnumeration {


    /**
     * Identify the message
     */
    @XmlEnumValue("MessageRef")
    MESSAGE_REF("MessageRef"),

    /**
     * The text will have to be displayed/pushed to printer
     */
    @XmlEnumValue("Text")
    TEXT("Text"),

    /**
     * Formatted XHTML content
     */
    XHTML("XHTML"),

    /**
     * Barcode
     */
    @XmlEnumValue("BarCode")
    BAR_CODE("BarCode");
    private final String value;

    OutputFormatEnumeration(String v) {
        value = v;
    }

    /**
     * This is an exact, case-sensitive match, e.g. "BarCode" gives BAR_CODE but "BARCODE" throws.
     * Null or unknown input throws IllegalArgumentException carrying the input.
     */
    public static OutputFormatEnumeration fromValue(String v) {
        for (OutputFormatEnumeration c : OutputFormatEnumeration.values()) {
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
