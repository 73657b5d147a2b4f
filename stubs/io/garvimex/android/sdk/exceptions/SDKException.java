// Stand-in for the GarviMex cashless SDK (outside code): an SDK error with its numeric code.
package io.garvimex.android.sdk.exceptions;

public class SDKException extends RuntimeException {

    public enum ErrorCode {
        NFC_NOT_SUPPORTED(0x64), NFC_DISABLED(0x65), UNABLE_TO_READ(0x66), RETRY_NEEDED(0x67),
        AUTH_FAILED(0xC8), INVALID_TOKEN(0xCA), UNAUTHORIZED(0xCB), OUTDATED_MAJOR_SDK_API(0x12C);

        final int code;

        ErrorCode(int code) {
            this.code = code;
        }
    }

    private final int error;

    public SDKException(ErrorCode errorCode) {
        super(errorCode.name());
        this.error = errorCode.code;
    }

    public int getError() {
        return error;
    }
}
