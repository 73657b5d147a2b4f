/*
 * Message tagged with the DISPLAYIMAGE event. DisplayImageRspn sets the same event, so only the
 * class differs.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class DisplayImageRqst extends Message{
    public DisplayImageRqst(){
        super();
        setEvent(Enums.Events.DISPLAYIMAGE);
    }
}
