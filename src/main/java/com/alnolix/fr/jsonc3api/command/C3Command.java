/*
 * A message type whose constructor tags each new instance with the C3 command event.
 */
package com.alnolix.fr.jsonc3api.command;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class C3Command extends Message {

    /**
     * Constructor.
     */
    public C3Command() {
        // The event is set here, so callers never need to set it themselves.
        setEvent(Enums.Events.C3COMMAND);
    }
}
