/*
 * Message whose constructor tags it with the BARCODE event once the base constructor has run.
 */
package com.alnolix.fr.jsonc3api.barcode;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class BarcodeCommand extends Message{
    public BarcodeCommand(){
        super();
        setEvent(Enums.Events.BARCODE);
    }
}
