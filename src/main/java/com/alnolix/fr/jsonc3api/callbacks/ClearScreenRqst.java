/*
 * Message tagged with the CLEARSCREEN event. ClearScreenRspn sets the same event, so only the
 * class type differs.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class ClearScreenRqst extends Message{
   public ClearScreenRqst(){
       super();
       setEvent(Enums.Events.CLEARSCREEN);
   }
}
