/*
 * Message whose constructor sets the BARCODE event after super(), the same event the other barcode
 * messages use.
 */
package com.alnolix.fr.jsonc3api.barcode;

import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Message;

public class BarcodeResponse extends Message{
    public BarcodeResponse(){
           super();
           setEvent(Enums.Events.BARCODE);
    }
}
