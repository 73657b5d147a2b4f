/*
 * Body with one key code field that defaults to null. Apart from the class type, it matches
 * PosMessageRspnBody and SecurityRspnBody.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Body;
import com.alnolix.fr.jsonc3api.Enums;

public class SalesConfirmationRspnBody extends Body{
    private Enums.KeyCodes keyCode;

    public SalesConfirmationRspnBody() {
    }

    public Enums.KeyCodes getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(Enums.KeyCodes keyCode) {
        this.keyCode = keyCode;
    }
}
