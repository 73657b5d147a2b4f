/* Stand-in for the Brother label printer SDK: result of a print. */
package com.brother.sdk.lmprinter;

public class PrintError {

    public enum ErrorCode {NoError, ChannelErrorStreamStatusError, FilepathURLError}

    private final ErrorCode code;

    PrintError(ErrorCode code) {
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getErrorRecoverySuggestion() {
        return code == ErrorCode.NoError ? "" : "The label could not be printed.";
    }
}
