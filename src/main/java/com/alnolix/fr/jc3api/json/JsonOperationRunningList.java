/*
 * Factory for the running-list operation used by JsonCommandRunningList. It takes only the
 * return-to-idle flag and always fixes the inactivity timeout at -1.
 */
package com.alnolix.fr.jc3api.json;

public class JsonOperationRunningList extends JsonOperationReturnToIdle {
    /**
     * Instantiates a JsonOperationRunningList object.
     */
    public static JsonOperationRunningList getInstance(boolean returnToIdle) {
        JsonOperationRunningList operation = new JsonOperationRunningList();

        operation.setName(JsonEnums.Operations.RUNNING_LIST);
        operation.setInactivityTimeout(-1);
        operation.setReturnToIdle(returnToIdle);

        return operation;
    }
}
