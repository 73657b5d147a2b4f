/*
 * Settings whose constructor fixes both file type PACKAGE and subtype ACTIVATE; the class adds no
 * fields of its own.
 */
package com.alnolix.fr.jc3api.json;

public class JsonFilePackageActivateSettings extends JsonFileSettings {
    /**
     * Instantiates a JsonFilePackageActivateSettings object.
     */
    public JsonFilePackageActivateSettings() {
        setFileType(JsonEnums.FileFileTypes.PACKAGE);
        setSubType(JsonEnums.FileSubTypes.ACTIVATE);
    }
}
