/*
 * Result of a CII-online operation that holds only the status and status info inherited from the
 * base result. getInstance builds a new object and sets both values.
 */
package com.alnolix.fr.jc3api.json;

public class JsonOperationResultCIIOnline extends JsonOperationResult {
    /**
     * Instantiates a JsonOperationResultCIIOnline object.
     */
    public static JsonOperationResultCIIOnline getInstance(JsonEnums.OperationStatuses status,
                                                           String statusInfo) {
        JsonOperationResultCIIOnline operationResult = new JsonOperationResultCIIOnline();

        operationResult.setStatus(status);
        operationResult.setStatusInfo(statusInfo);

        return operationResult;
    }
}
