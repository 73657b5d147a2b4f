/*
 * Vending response fixed to subtype START.
 */
package com.alnolix.fr.jc3api.json;

public class JsonResponseVendingStart extends JsonResponseVending {

    /**
     * Create a new JSON response for start vending
     */
    public JsonResponseVendingStart(JsonEnums.OperationStatuses status, String POSOperationId, String data, JsonEnums.VendingStartAnswers answer) {
        // The answer enum is sent as its @SerializedName string in the interruption cause; a null
        // answer gives null.
        super(status, POSOperationId, data, JsonEnums.VendingSubTypes.START, JsonUtils.getSerializedName(answer));
    }
}
