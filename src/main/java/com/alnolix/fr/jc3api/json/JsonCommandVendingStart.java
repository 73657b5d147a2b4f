/*
 * Vending command built from start settings. The superclass constructor attaches the vending
 * operation first, and then the start settings are stored as the command's vending settings.
 */
package com.alnolix.fr.jc3api.json;

public class JsonCommandVendingStart extends JsonCommandVending {
    /**
     * Instantiates a JsonCommandVendingStart object.
     */
    public JsonCommandVendingStart(int inactivityTimeout,
                                   boolean returnToIdle,
                                   JsonVendingStartSettings vendingSettings) {
        super(inactivityTimeout, returnToIdle);

        setVendingSettings(vendingSettings);
    }
}
