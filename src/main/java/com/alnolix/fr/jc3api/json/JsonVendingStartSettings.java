/*
 * Vending settings whose subtype is set to START on construction.
 */
package com.alnolix.fr.jc3api.json;

public class JsonVendingStartSettings extends JsonVendingSettings {

    public JsonVendingStartSettings() {
        super();
        setSubType(JsonEnums.VendingSubTypes.START);
    }
}
