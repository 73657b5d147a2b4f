/*
 * Message tagged with the GETSTRING event. GetStringRspn sets the same event, so only the class
 * differs.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class GetStringRqst extends Message{
   public GetStringRqst(){
       super();
       setEvent(Enums.Events.GETSTRING);
   }
}
