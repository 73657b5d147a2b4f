package com.alnolix.fr.jsonc3api.pclutils;

import com.alnolix.fr.jsonc3api.Body;
import com.alnolix.fr.jsonc3api.Enums;

/**
 * Base body for PCL utility commands. Operation and media type stay null until set, and subclasses
 * add fields for a specific operation.
 */
public class PclUtilsCommandBody extends Body {

    private Enums.PclOperations operation;
    private Enums.MediaTypes pclMediaType;

    /**
     * Retrieves the requested operation.
     *
     * @return operation
     */
    public Enums.PclOperations getOperation() {
        return operation;
    }

    /**
     * Sets the requested operation.
     *
     * @param operation : operation
     */
    public void setOperation(Enums.PclOperations operation) {
        this.operation = operation;
    }

    /**
     * Retrieves the PCL media type of the command.
     *
     * @return media type
     */
    public Enums.MediaTypes getPclMediaType() {
        return pclMediaType;
    }

    /**
     * Sets the PCL media type of the command.
     *
     * @param pclMediaType media type
     */
    public void setPclMediaType(Enums.MediaTypes pclMediaType) {
        this.pclMediaType = pclMediaType;
    }
}
