/*
 * Message tagged with the SALESCONFIRMATION event. SalesConfirmationRspn sets the same event, so
 * only the class differs.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class SalesConfirmationRqst extends Message {
    public SalesConfirmationRqst(){
        super();
        setEvent(Enums.Events.SALESCONFIRMATION);
    }
}
