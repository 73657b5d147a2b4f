/*
 * Result of a running-list operation that carries only the inherited status and status info.
 * getInstance builds a new object and sets those two values; the class has no fields of its own.
 */
package com.alnolix.fr.jc3api.json;

public class JsonOperationResultRunningList extends JsonOperationResult {
    /**
     * Instantiates a JsonOperationResultRunningList object.
     */
    public static JsonOperationResultRunningList getInstance(JsonEnums.OperationStatuses status,
                                                             String statusInfo) {
        JsonOperationResultRunningList operationResult = new JsonOperationResultRunningList();

        operationResult.setStatus(status);
        operationResult.setStatusInfo(statusInfo);

        return operationResult;
    }
}
