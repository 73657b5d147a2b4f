/*
 * Body carrying a barcode action and a string called cTermNum. Both fields start null and are only
 * read and written through plain getters and setters, so a caller must set each one it needs.
 */
package com.alnolix.fr.jsonc3api.barcode;

import com.alnolix.fr.jsonc3api.Body;
import com.alnolix.fr.jsonc3api.Enums;

public class BarcodeCommandBody extends Body{
    private Enums.BarcodeActions action;
    private String cTermNum;

    public BarcodeCommandBody() {
    }

    public Enums.BarcodeActions getAction() {
        return action;
    }

    public void setAction(Enums.BarcodeActions action) {
        this.action = action;
    }

    public String getcTermNum() {
        return cTermNum;
    }

    public void setcTermNum(String pcTermNum) {
        this.cTermNum = pcTermNum;
    }
}
