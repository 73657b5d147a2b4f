package com.alnolix.fr.jc3api.json;

public class JsonResponseFile extends JsonResponse {

    /**
     * Create a new JSON response for File operation with given information
     */
    public JsonResponseFile(JsonEnums.OperationStatuses status, String POSOperationId, JsonOperationResultFile.File[] requestedFiles, JsonEnums.FileActions action) {
        super();
        setOperation(JsonOperation.getInstance(JsonEnums.Operations.FILE));
        // requestedFiles and action may be null; the read, setup and package subclasses pass both
        // as null.
        setOperationResult(JsonOperationResultFile.getInstance(status, POSOperationId, requestedFiles, action));
    }
}
