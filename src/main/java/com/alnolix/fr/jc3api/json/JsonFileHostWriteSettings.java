/*
 * Write settings whose file type is fixed to HOST; the WRITE subtype comes from the superclass.
 */
package com.alnolix.fr.jc3api.json;

public class JsonFileHostWriteSettings extends JsonFileWriteSettings {
    /**
     * Instantiates a JsonFileHostWriteSettings object.
     */
    public JsonFileHostWriteSettings() {
        setFileType(JsonEnums.FileFileTypes.HOST);
    }
}
