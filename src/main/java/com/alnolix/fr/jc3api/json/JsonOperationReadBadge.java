/*
 * Factory for the read-badge operation used by JsonCommandReadBadge. Each call builds a new object
 * carrying the caller's timeout and return-to-idle flag unchanged.
 */
package com.alnolix.fr.jc3api.json;

public class JsonOperationReadBadge extends JsonOperationReturnToIdle {
    /**
     * Instantiates a JsonOperationReadBadge object.
     */
    public static JsonOperationReadBadge getInstance(int inactivityTimeout, boolean returnToIdle) {
        JsonOperationReadBadge operation = new JsonOperationReadBadge();

        operation.setName(JsonEnums.Operations.READ_BADGE);
        operation.setInactivityTimeout(inactivityTimeout);
        operation.setReturnToIdle(returnToIdle);

        return operation;
    }
}
