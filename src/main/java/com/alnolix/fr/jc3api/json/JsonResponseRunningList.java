package com.alnolix.fr.jc3api.json;

public class JsonResponseRunningList extends JsonResponse {

    /**
     * Create a new JSON response for RunningList operation with given information
     */
    public JsonResponseRunningList(JsonEnums.OperationStatuses status, String POSOperationId) {
        super();
        setOperation(JsonOperation.getInstance(JsonEnums.Operations.RUNNING_LIST));
        // Only status and id are carried; the operation tag is always RUNNING_LIST.
        setOperationResult(JsonOperationResultRunningList.getInstance(status, POSOperationId));
    }

}
