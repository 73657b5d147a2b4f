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

    /** The result with that code, or null for a code it doesn't know. */
    public static ExtendedResult fromInt(int code) {
        for (ExtendedResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        return null;
    }
}
