/*
 * Body holding only a key code, which is null until set. It has the same structure as the other
 * single-key-code response bodies.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Body;
import com.alnolix.fr.jsonc3api.Enums;

public class SecurityRspnBody extends Body{
    private Enums.KeyCodes keyCode;

    public SecurityRspnBody() {
    }

    public Enums.KeyCodes getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(Enums.KeyCodes keyCode) {
        this.keyCode = keyCode;
    }
}
