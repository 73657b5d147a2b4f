/*
 * Factory for the CII-online operation. It takes only the return-to-idle flag, while the
 * inactivity timeout is always fixed at -1 with no way for callers to supply one.
 */
package com.alnolix.fr.jc3api.json;

public class JsonOperationCIIOnline extends JsonOperationReturnToIdle {
    /**
     * Instantiates a JsonOperationCIIOnline object.
     */
    public static JsonOperationCIIOnline getInstance(boolean returnToIdle) {
        JsonOperationCIIOnline operation = new JsonOperationCIIOnline();

        operation.setName(JsonEnums.Operations.CIIONLINE);
        operation.setInactivityTimeout(-1);
        operation.setReturnToIdle(returnToIdle);

        return operation;
    }
}
