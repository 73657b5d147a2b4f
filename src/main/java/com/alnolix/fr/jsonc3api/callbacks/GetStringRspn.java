/*
 * Message tagged with the GETSTRING event, the same as GetStringRqst; only the class differs.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class GetStringRspn extends Message{
    public GetStringRspn(){
        super();
        setEvent(Enums.Events.GETSTRING);
    }
}
