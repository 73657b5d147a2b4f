package com.alnolix.fr.jc3api.json;

public class JsonResponseFileList extends JsonResponseFile {

    /**
     * Create a new JSON response for List
     */
    public JsonResponseFileList(JsonEnums.OperationStatuses status, String POSOperationId, JsonOperationResultFile.File[] requestedFiles){
        // A list response carries the file array but no action.
        super(status, POSOperationId, requestedFiles, null);
    }
}
