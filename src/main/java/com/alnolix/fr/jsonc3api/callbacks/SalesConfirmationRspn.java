/*
 * Message tagged with the SALESCONFIRMATION event, the same as SalesConfirmationRqst; only the
 * class type tells them apart.
 */
package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class SalesConfirmationRspn extends Message {
    public SalesConfirmationRspn(){
        super();
        setEvent(Enums.Events.SALESCONFIRMATION);
    }
}
