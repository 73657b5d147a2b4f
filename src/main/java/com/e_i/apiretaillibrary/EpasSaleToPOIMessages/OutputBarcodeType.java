/*
 * Maps a barcode element whose text content is the barcode value and whose BarcodeType attribute
 * names the barcode kind.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="OutputBarcodeType", propOrder = {"value"})
/*
    Value of the printed barcode.
 */
public class OutputBarcodeType {

    /*
        Value of the printed barcode.
     */
    @XmlValue public String value;

    /*
        Type of the barcode, EAN13 when not set.
     */
    @XmlAttribute(name="BarcodeType") public String barcodeType;

    // The EAN13 default applies only when the value is read. The field stays null, so with field
    // access a marshalled object never given a type omits the BarcodeType attribute.
    public String getBarcodeType() {
        return barcodeType == null ? "EAN13" : barcodeType;
    }

    public String getValue() {
        return value;
    }

    public void setBarcodeType(String barcodeType) {
        this.barcodeType = barcodeType;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
