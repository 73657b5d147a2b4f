/*
 * Builds a badge read response with its operation set to READ_BADGE and its result made by
 * JsonOperationResultReadBadge.getInstance from all six constructor arguments.
 */
package com.alnolix.fr.jc3api.json;

public class JsonResponseReadBadge extends JsonResponse {

    public JsonResponseReadBadge(JsonEnums.OperationStatuses status, String POSOperationId, String subStatus, String data, JsonEnums.ReadBadgeTypeBadges typeBadge, String interruptionCause){
        super();
        setOperation(JsonOperation.getInstance(JsonEnums.Operations.READ_BADGE));
        setOperationResult(JsonOperationResultReadBadge.getInstance(status, POSOperationId, subStatus, data, typeBadge, interruptionCause));
    }

}
