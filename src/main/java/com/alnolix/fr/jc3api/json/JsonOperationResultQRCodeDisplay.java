/*
 * Result of a QR-code display operation that adds a POS operation id, a display subtype and an
 * answer string to the inherited status fields. getInstance builds a fresh object and fills all
 * five values through setters in the order status, info, id, subtype, answer. Every added setter
 * stores its argument unchanged, null included.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonOperationResultQRCodeDisplay extends JsonOperationResult {
    /**
     * POSOperationId.
     */
    @SerializedName("POSOperationId")
    private String POSOperationId;

    /**
     * @return POSOperationId.
     */
    public String getPOSOperationId() {
        return POSOperationId;
    }

    /**
     * @param posOperationId ...
     */
    public void setPOSOperationId(String posOperationId) {
        // The field name starts with capitals, so the assignment needs no "this." prefix; the
        // parameter's name differs only in case.
        POSOperationId = posOperationId;
    }

    /**
     * SubType.
     */
    @SerializedName("SubType")
    private JsonEnums.QRCodeDisplaySubTypes subType;

    /**
     * @return SubType.
     */
    public JsonEnums.QRCodeDisplaySubTypes getSubType() {
        return subType;
    }

    /**
     * @param subType ...
     */
    public void setSubType(JsonEnums.QRCodeDisplaySubTypes subType) {
        // Any subtype value, null included, is stored, and nothing cross-checks it against the
        // answer.
        this.subType = subType;
    }

    /**
     * Answer.
     */
    @SerializedName("Answer")
    private String answer;

    /**
     * @return Answer.
     */
    public String getAnswer() {
        return answer;
    }

    /**
     * @param answer ...
     */
    public void setAnswer(String answer) {
        this.answer = answer;
    }

    /**
     * Instantiates a JsonOperationResultQRCodeDisplay object.
     */
    public static JsonOperationResultQRCodeDisplay getInstance(JsonEnums.OperationStatuses status,
                                                               String statusInfo,
                                                               String POSOperationId,
                                                               JsonEnums.QRCodeDisplaySubTypes subType,
                                                               String answer) {
        // Each call builds a separate object, so results never share state.
        JsonOperationResultQRCodeDisplay operationResult = new JsonOperationResultQRCodeDisplay();

        operationResult.setStatus(status);
        operationResult.setStatusInfo(statusInfo);
        operationResult.setPOSOperationId(POSOperationId);
        operationResult.setSubType(subType);
        operationResult.setAnswer(answer);

        return operationResult;
    }
}
