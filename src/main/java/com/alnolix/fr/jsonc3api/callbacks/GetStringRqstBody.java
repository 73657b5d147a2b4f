package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Body;

/** Body of a GET_STRING request: the message shown and the maximum length. */
public class GetStringRqstBody extends Body{
    private String message;
    private int maxLen;

    public GetStringRqstBody() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getMaxLen() {
        return maxLen;
    }

    public void setMaxLen(int maxLen) {
        this.maxLen = maxLen;
    }
}
