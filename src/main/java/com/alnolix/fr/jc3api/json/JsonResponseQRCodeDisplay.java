/*
 * Builds a QR code display response by setting its operation to QRCODE_DISPLAY and filling its
 * result from the constructor's status, operation id, data, subtype and interruption cause.
 */
package com.alnolix.fr.jc3api.json;

public class JsonResponseQRCodeDisplay extends JsonResponse {

    /**
     * Create a new JSON response for operation
     */
    public JsonResponseQRCodeDisplay(JsonEnums.OperationStatuses status, String POSOperationId, String data, JsonEnums.QRCodeDisplaySubTypes subType, String interruptionCause) {
        super();
        setOperation(JsonOperation.getInstance(JsonEnums.Operations.QRCODE_DISPLAY));
        setOperationResult(JsonOperationResultQRCodeDisplay.getInstance(status, POSOperationId, data, subType, interruptionCause));
    }
}
