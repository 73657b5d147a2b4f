/*
 * Read settings whose file type is fixed to C3LOGGER; the READ subtype comes from the superclass
 * constructor.
 */
package com.alnolix.fr.jc3api.json;

public class JsonFileC3LoggerReadSettings extends JsonFileReadSettings {
    /**
     * Instantiates a JsonFileC3LoggerReadSettings object.
     */
    public JsonFileC3LoggerReadSettings() {
        setFileType(JsonEnums.FileFileTypes.C3LOGGER);
    }
}
