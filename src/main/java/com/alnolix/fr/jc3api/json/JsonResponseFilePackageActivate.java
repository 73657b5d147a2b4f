package com.alnolix.fr.jc3api.json;

public class JsonResponseFilePackageActivate extends JsonResponseFile {

    /**
     * Create a new JSON response for PackageActivate
     */
    public JsonResponseFilePackageActivate(JsonEnums.OperationStatuses status, String POSOperationId){
        // Neither a file array nor an action applies here, so both are null.
        super(status, POSOperationId, null, null);
    }
}
