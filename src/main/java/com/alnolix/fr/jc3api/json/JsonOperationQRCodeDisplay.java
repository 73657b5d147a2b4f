/*
 * Factory for the QR-code display operation. Each call builds a new object and passes the caller's
 * inactivity timeout and return-to-idle flag through unchanged, instead of fixing the timeout at
 * -1.
 */
package com.alnolix.fr.jc3api.json;

public class JsonOperationQRCodeDisplay extends JsonOperationReturnToIdle {
    /**
     * Instantiates a JsonOperationQRCodeDisplay object.
     */
    public static JsonOperationQRCodeDisplay getInstance(int inactivityTimeout, boolean returnToIdle) {
        JsonOperationQRCodeDisplay operation = new JsonOperationQRCodeDisplay();

        operation.setName(JsonEnums.Operations.QRCODE_DISPLAY);
        operation.setInactivityTimeout(inactivityTimeout);
        operation.setReturnToIdle(returnToIdle);

        return operation;
    }
}
