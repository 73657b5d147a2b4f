/*
 * Builds a vending response with its operation set to VENDING and its result made by
 * JsonOperationResultVending.getInstance from the status, operation id, data, subtype and
 * interruption cause.
 */
package com.alnolix.fr.jc3api.json;

public class JsonResponseVending extends JsonResponse {

    /**
     * Create a new JSON response for operation
     */
    public JsonResponseVending(JsonEnums.OperationStatuses status, String POSOperationId, String data, JsonEnums.VendingSubTypes subType, String interruptionCause) {
        super();
        setOperation(JsonOperation.getInstance(JsonEnums.Operations.VENDING));
        setOperationResult(JsonOperationResultVending.getInstance(status, POSOperationId, data, subType, interruptionCause));
    }
}
