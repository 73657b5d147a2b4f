/*
 * Message tagged with the SECURITY event. SecurityRspn sets the same event, so only the class
 * differs.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class SecurityRqst extends Message{
    public SecurityRqst(){
        super();
        setEvent(Enums.Events.SECURITY);
    }
}
