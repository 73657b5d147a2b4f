/*
 * Message tagged with the POSMESSAGE event, the same as PosMessageRqst; only the class differs.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class PosMessageRspn extends Message{
    public PosMessageRspn(){
        super();
        setEvent(Enums.Events.POSMESSAGE);
    }
}
