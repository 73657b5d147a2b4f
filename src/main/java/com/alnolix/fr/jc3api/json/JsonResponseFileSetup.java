package com.alnolix.fr.jc3api.json;

public class JsonResponseFileSetup extends JsonResponseFile {

    /**
     * Create a new JSON response for setup
     */
    public JsonResponseFileSetup(JsonEnums.OperationStatuses status, String POSOperationId){
        // A setup response passes neither files nor an action.
        super(status, POSOperationId, null, null);
    }
}
