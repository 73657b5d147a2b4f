/* Stand-in for the Brother label printer SDK: result of opening a channel. */
package com.brother.sdk.lmprinter;

public class OpenChannelError {

    public enum ErrorCode {NoError, OpenStreamFailure, Timeout}

    private final ErrorCode code;

    OpenChannelError(ErrorCode code) {
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getErrorRecoverySuggestion() {
        return code == ErrorCode.NoError ? "" : "Check that the printer is on and reachable.";
    }
}
