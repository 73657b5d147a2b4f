/*
 * Stand-in for the payment SDK's extended result codes (outside code): only the codes that the
 * project reads, each with its number.
 */
package com.sylavex.common.client.model;

public enum ExtendedResult {
    Sys_NepsaTimeoutCompletion(1001);

    private final int code;

    ExtendedResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
