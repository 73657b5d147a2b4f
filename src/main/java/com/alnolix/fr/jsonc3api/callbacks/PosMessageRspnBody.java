/*
 * Body holding a single key code, which is null until setKeyCode is called.
 * SalesConfirmationRspnBody and SecurityRspnBody have the same shape.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Body;
import com.alnolix.fr.jsonc3api.Enums;

public class PosMessageRspnBody extends Body{
    private Enums.KeyCodes keyCode;

    public PosMessageRspnBody() {
    }

    public Enums.KeyCodes getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(Enums.KeyCodes keyCode) {
        this.keyCode = keyCode;
    }
}
