/*
 * Body pairing a barcode string with a symbology value. Each field is set on its own, so one can
 * be filled while the other is still null; nothing here checks that they match.
 */
package com.alnolix.fr.jsonc3api.barcode;

import com.alnolix.fr.jsonc3api.Body;
import com.alnolix.fr.jsonc3api.Enums;

public class BarcodeEventDataBody extends Body{
    private String barCode;
    private Enums.BarcodeSymbologies symbology;

    public BarcodeEventDataBody() {
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public Enums.BarcodeSymbologies getSymbology() {
        return symbology;
    }

    public void setSymbology(Enums.BarcodeSymbologies symbology) {
        this.symbology = symbology;
    }

}
