/*
 * Body reporting a barcode action together with a status. It uses the action type from
 * BarcodeCommandBody and the status type from BarcodeEventClosedBody. Both fields default to null
 * and are set separately.
 */
package com.alnolix.fr.jsonc3api.barcode;

import com.alnolix.fr.jsonc3api.Body;
import com.alnolix.fr.jsonc3api.Enums;

public class BarcodeResponseBody extends Body{
    private Enums.BarcodeActions action;
    private Enums.BarcodeStatuses status;

    public BarcodeResponseBody() {
    }

    public Enums.BarcodeActions getAction() {
        return action;
    }

    public void setAction(Enums.BarcodeActions action) {
        this.action = action;
    }

    public Enums.BarcodeStatuses getStatus() {
        return status;
    }

    public void setStatus(Enums.BarcodeStatuses status) {
        this.status = status;
    }
}
