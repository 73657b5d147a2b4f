package com.alnolix.fr.jc3api.json;

public class JsonResponseFileRead extends JsonResponseFile {

    /**
     * Create a new JSON response for read
     */
    public JsonResponseFileRead(JsonEnums.OperationStatuses status, String POSOperationId){
        // A read response passes neither files nor an action.
        super(status, POSOperationId, null, null);
    }
}
