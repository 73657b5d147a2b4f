/*
 * Factory for the vending operation used by JsonCommandVending. Each call builds a new object and
 * passes the caller's timeout and return-to-idle flag through unchanged.
 */
package com.alnolix.fr.jc3api.json;

public class JsonOperationVending extends JsonOperationReturnToIdle {
    /**
     * Instantiates a JsonOperationVending object.
     */
    public static JsonOperationVending getInstance(int inactivityTimeout, boolean returnToIdle) {
        JsonOperationVending operation = new JsonOperationVending();

        operation.setName(JsonEnums.Operations.VENDING);
        operation.setInactivityTimeout(inactivityTimeout);
        operation.setReturnToIdle(returnToIdle);

        return operation;
    }
}
