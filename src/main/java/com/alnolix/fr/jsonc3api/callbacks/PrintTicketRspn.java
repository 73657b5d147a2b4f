/*
 * Message tagged with the PRINTTICKET event, the same as PrintTicketRqst; only the class differs.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class PrintTicketRspn extends Message{
    public PrintTicketRspn(){
        super();
        setEvent(Enums.Events.PRINTTICKET);
    }
}
