/*
 * A message type whose constructor tags each new instance with the PCL utilities event.
 */
package com.alnolix.fr.jsonc3api.pclutils;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class PclUtilsCommand extends Message {

    /**
     * Constructor.
     */
    public PclUtilsCommand() {
        // PclUtilsResponse sets the same event, so the event alone does not tell a command from a
        // response.
        setEvent(Enums.Events.PCLUTILS);
    }
}
