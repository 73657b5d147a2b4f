/*
 * Message tagged with the CLEARSCREEN event, the same as ClearScreenRqst; only the class differs.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class ClearScreenRspn extends Message{
    public ClearScreenRspn(){
        super();
        setEvent(Enums.Events.CLEARSCREEN);
    }
}
