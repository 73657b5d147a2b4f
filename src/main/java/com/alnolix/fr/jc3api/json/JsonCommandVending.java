/*
 * Abstract base for vending commands. Its constructor attaches a vending operation with the given
 * timeout and return-to-idle flag. Subclasses supply the settings through setVendingSettings,
 * which stores any value unchecked, null included.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public abstract class JsonCommandVending extends JsonCommand {
    /**
     * VendingSettings.
     */
    @SerializedName("VendingSettings")
    private JsonVendingSettings vendingSettings;

    /**
     * @return VendingSettings.
     */
    public JsonVendingSettings getVendingSettings() {
        return vendingSettings;
    }

    /**
     * @param vendingSettings ...
     */
    public void setVendingSettings(JsonVendingSettings vendingSettings) {
        this.vendingSettings = vendingSettings;
    }

    /**
     * Instantiates a JsonCommandVending object.
     */
    public JsonCommandVending(int inactivityTimeout, boolean returnToIdle) {
        setOperation(JsonOperationVending.getInstance(inactivityTimeout, returnToIdle));
    }
}
