/*
 * Body carrying message text and an Options value. Both are plain fields that default to null and
 * are set one at a time through their setters.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Body;
import com.alnolix.fr.jsonc3api.Enums;

public class PosMessageRqstBody extends Body{
    private String message;
    private Enums.Options options;

    public PosMessageRqstBody() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Enums.Options getOptions() {
        return options;
    }

    public void setOptions(Enums.Options options) {
        this.options = options;
    }
}
