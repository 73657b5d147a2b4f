/*
 * Message tagged with the SECURITY event, the same as SecurityRqst; only the class differs.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class SecurityRspn extends Message{
    public SecurityRspn(){
        super();
        setEvent(Enums.Events.SECURITY);
    }
}
