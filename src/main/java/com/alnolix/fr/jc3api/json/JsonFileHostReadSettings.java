/*
 * Read settings whose file type is fixed to HOST; the READ subtype comes from the superclass.
 */
package com.alnolix.fr.jc3api.json;

public class JsonFileHostReadSettings extends JsonFileReadSettings {
    /**
     * Instantiates a JsonFileHostReadSettings object.
     */
    public JsonFileHostReadSettings() {
        setFileType(JsonEnums.FileFileTypes.HOST);
    }
}
