/*
 * Message tagged with the POSMESSAGE event. PosMessageRspn sets the same event, so only the class
 * differs.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class PosMessageRqst extends Message{
   public PosMessageRqst(){
       super();
       setEvent(Enums.Events.POSMESSAGE);
   }
}
