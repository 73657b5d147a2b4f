/*
 * Abstract base for setup settings. Its constructor fixes the SETUP subtype and leaves the file
 * type to subclasses.
 */
package com.alnolix.fr.jc3api.json;

public abstract class JsonFileSetupSettings extends JsonFileSettings {
    /**
     * Instantiates a JsonFileSetupSettings object.
     */
    public JsonFileSetupSettings() {
        setSubType(JsonEnums.FileSubTypes.SETUP);
    }
}
