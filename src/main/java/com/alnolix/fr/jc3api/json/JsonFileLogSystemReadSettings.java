/*
 * Read settings whose file type is fixed to LOGSYSTEM; the READ subtype comes from the superclass.
 */
package com.alnolix.fr.jc3api.json;

public class JsonFileLogSystemReadSettings extends JsonFileReadSettings {
    /**
     * Instantiates a JsonFileLogSystemReadSettings object.
     */
    public JsonFileLogSystemReadSettings() {
        setFileType(JsonEnums.FileFileTypes.LOGSYSTEM);
    }
}
