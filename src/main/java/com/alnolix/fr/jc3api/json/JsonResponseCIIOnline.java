package com.alnolix.fr.jc3api.json;

public class JsonResponseCIIOnline extends JsonResponse {

    /**
     * Create a new JSON response for CIIOnline operation with given information
     */
    public JsonResponseCIIOnline(JsonEnums.OperationStatuses status, String POSOperationId) {
        super();
        // Operation tag and result type are paired here, so callers supply only status and id.
        setOperation(JsonOperation.getInstance(JsonEnums.Operations.CIIONLINE));
        setOperationResult(JsonOperationResultCIIOnline.getInstance(status, POSOperationId));
    }

}
