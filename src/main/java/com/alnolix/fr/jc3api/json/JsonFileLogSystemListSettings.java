/*
 * List settings whose file type is fixed to LOGSYSTEM; the LIST subtype comes from the superclass.
 */
package com.alnolix.fr.jc3api.json;

public class JsonFileLogSystemListSettings extends JsonFileListSettings {
    /**
     * Instantiates a JsonFileLogSystemListSettings object.
     */
    public JsonFileLogSystemListSettings() {
        setFileType(JsonEnums.FileFileTypes.LOGSYSTEM);
    }
}
