/*
 * Write settings whose file type is fixed to SYSTEM; the WRITE subtype and the initial size of -1
 * come from the superclass.
 */
package com.alnolix.fr.jc3api.json;

public class JsonFileSystemWriteSettings extends JsonFileWriteSettings {
    /**
     * Instantiates a JsonFileSystemWriteSettings object.
     */
    public JsonFileSystemWriteSettings() {
        setFileType(JsonEnums.FileFileTypes.SYSTEM);
    }
}
