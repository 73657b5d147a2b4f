/*
 * Message tagged with the BARCODE event in its constructor, the same event BarcodeCommand and
 * BarcodeResponse set, so the class type is what tells them apart.
 */
package com.alnolix.fr.jsonc3api.barcode;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class BarcodeEvent extends Message{
    public BarcodeEvent(){
        super();
        setEvent(Enums.Events.BARCODE);
    }
}
