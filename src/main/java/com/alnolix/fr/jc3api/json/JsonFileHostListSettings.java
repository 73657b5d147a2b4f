/*
 * List settings whose file type is fixed to HOST; the LIST subtype comes from the superclass.
 */
package com.alnolix.fr.jc3api.json;

public class JsonFileHostListSettings extends JsonFileListSettings {
    /**
     * Instantiates a JsonFileHostListSettings object.
     */
    public JsonFileHostListSettings() {
        setFileType(JsonEnums.FileFileTypes.HOST);
    }
}
