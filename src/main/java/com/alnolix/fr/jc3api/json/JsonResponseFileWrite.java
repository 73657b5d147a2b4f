package com.alnolix.fr.jc3api.json;

public class JsonResponseFileWrite extends JsonResponseFile {

    /**
     * Create a new JSON response for write
     */
    public JsonResponseFileWrite(JsonEnums.OperationStatuses status, String POSOperationId, JsonEnums.FileActions action){
        // Carries only the action; the file array is passed as null.
        super(status, POSOperationId, null, action);
    }
}
