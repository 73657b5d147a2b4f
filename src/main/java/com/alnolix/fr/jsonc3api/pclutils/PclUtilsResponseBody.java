package com.alnolix.fr.jsonc3api.pclutils;

import com.alnolix.fr.jsonc3api.Body;
import com.alnolix.fr.jsonc3api.Enums;

/**
 * Base body for PCL utility responses. It repeats the operation and media type and adds a status.
 * All three stay null until set, and subclasses add the payload for each operation.
 */
public class PclUtilsResponseBody extends Body {

    private Enums.PclOperations operation;
    private Enums.MediaTypes pclMediaType;
    private Enums.PclStatuses status;

    /**
     * Retrieves the operation.
     *
     * @return operation
     */
    public Enums.PclOperations getOperation() {
        return operation;
    }

    /**
     * Sets the operation.
     *
     * @param operation : operation
     */
    public void setOperation(Enums.PclOperations operation) {
        this.operation = operation;
    }

    /**
     * Retrieves the status of the command that was sent.
     *
     * @return status
     */
    public Enums.PclStatuses getStatus() {
        return status;
    }

    /**
     * Sets the status of the command that was sent.
     *
     * @param status : status
     */
    public void setStatus(Enums.PclStatuses status) {
        this.status = status;
    }

    /**
     * Retrieves the PCL media type of the response.
     *
     * @return media type
     */
    public Enums.MediaTypes getPclMediaType() {
        return pclMediaType;
    }

    /**
     * Sets the PCL media type of the response.
     *
     * @param pclMediaType media type
     */
    public void setPclMediaType(Enums.MediaTypes pclMediaType) {
        this.pclMediaType = pclMediaType;
    }
}
