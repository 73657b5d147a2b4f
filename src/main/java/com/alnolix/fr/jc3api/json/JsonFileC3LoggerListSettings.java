/*
 * List settings whose file type is fixed to C3LOGGER; the LIST subtype comes from the superclass
 * constructor.
 */
package com.alnolix.fr.jc3api.json;

public class JsonFileC3LoggerListSettings extends JsonFileListSettings {
    /**
     * Instantiates a JsonFileC3LoggerListSettings object.
     */
    public JsonFileC3LoggerListSettings() {
        setFileType(JsonEnums.FileFileTypes.C3LOGGER);
    }
}
