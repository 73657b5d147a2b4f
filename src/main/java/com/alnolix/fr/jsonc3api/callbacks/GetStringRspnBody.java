/*
 * Body returning a string value together with a key code. The two fields are independent, so one
 * can arrive set while the other is still null.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Body;
import com.alnolix.fr.jsonc3api.Enums;

public class GetStringRspnBody extends Body{
    private String getString;
    private Enums.KeyCodes keyCode;

    public GetStringRspnBody() {
    }

    public String getGetString() {
        return getString;
    }

    public void setGetString(String getString) {
        this.getString = getString;
    }

    public Enums.KeyCodes getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(Enums.KeyCodes keyCode) {
        this.keyCode = keyCode;
    }
}
