/*
 * Body holding only a barcode status, which stays null until setStatus is called, so any reader
 * must handle a missing status.
 */
package com.alnolix.fr.jsonc3api.barcode;

import com.alnolix.fr.jsonc3api.Body;
import com.alnolix.fr.jsonc3api.Enums;

public class BarcodeEventClosedBody extends Body{
    private Enums.BarcodeStatuses status;

    public BarcodeEventClosedBody() {
    }

    public Enums.BarcodeStatuses getStatus() {
        return status;
    }

    public void setStatus(Enums.BarcodeStatuses status) {
        this.status = status;
    }
}
