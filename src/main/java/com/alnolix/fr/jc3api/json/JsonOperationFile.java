/*
 * Factory for the file operation. It takes only the return-to-idle flag and always fixes the
 * inactivity timeout at -1.
 */
package com.alnolix.fr.jc3api.json;

public class JsonOperationFile extends JsonOperationReturnToIdle {
    /**
     * Instantiates a JsonOperationFile object.
     */
    public static JsonOperationFile getInstance(boolean returnToIdle) {
        JsonOperationFile operation = new JsonOperationFile();

        operation.setName(JsonEnums.Operations.FILE);
        operation.setInactivityTimeout(-1);
        operation.setReturnToIdle(returnToIdle);

        return operation;
    }
}
