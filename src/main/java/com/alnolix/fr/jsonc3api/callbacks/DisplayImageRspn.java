/*
 * Message tagged with the DISPLAYIMAGE event, the same as DisplayImageRqst; only the class
 * differs.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class DisplayImageRspn extends Message{
    public DisplayImageRspn(){
     super();
     setEvent(Enums.Events.DISPLAYIMAGE);
    }
}
