/*
 * Message tagged with the PRINTTICKET event. PrintTicketRspn sets the same event, so only the
 * class differs.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class PrintTicketRqst extends Message{
    public PrintTicketRqst(){
        super();
        setEvent(Enums.Events.PRINTTICKET);
    }
}
