package com.alnolix.fr.jc3api.json;

public class JsonResponseQuestionTimeOut extends JsonResponseQuestion {



    /**
     * Create a new JSON response for Time Out question
     */
    public JsonResponseQuestionTimeOut(JsonEnums.OperationStatuses status, String POSOperationId, String subStatus) {
        // Subtype is fixed to TIMEOUT, and the last parent argument is null.
        super(status, POSOperationId, subStatus, JsonEnums.QuestionSubTypes.TIMEOUT, null);
    }

}
