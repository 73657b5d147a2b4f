/*
 * Abstract base for file-read settings, holding a file name and an encoding, with the READ subtype
 * fixed by the constructor. The encoding check reads the name already stored, so setFileName must
 * run before setEncoding for that check to take effect.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public abstract class JsonFileReadSettings extends JsonFileSettings {
    /**
     * FileName.
     */
    @SerializedName("FileName")
    private String fileName;

    /**
     * Encoding.
     */
    @SerializedName("Encoding")
    private JsonEnums.FileEncodings encoding;

    /**
     * @return Encoding.
     */
    public JsonEnums.FileEncodings getEncoding() {
        return encoding;
    }

    /**
     * @param encoding ...
     */
    public void setEncoding(JsonEnums.FileEncodings encoding) {
        // The comparison ignores case: with the name "log.zip" and GZIP this throws. With no name
        // set yet, any encoding is accepted.
        if ((fileName != null) && (fileName.toUpperCase().endsWith(".ZIP"))
            && (encoding == JsonEnums.FileEncodings.GZIP)) {
            throw new IllegalArgumentException("Cannot ZIP : FileName is already a .ZIP file");
        }
        this.encoding = encoding;
    }

    /**
     * @return FileName.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName ...
     */
    public void setFileName(String fileName) {
        // 100 characters pass and 101 throw. Setting a new name does not recheck an encoding that
        // is already stored.
        if (fileName.length() > 100) {
            throw new IllegalArgumentException("File FileName too long : 100 characters max");

        }
        this.fileName = fileName;
    }

    /**
     * Instantiates a JsonFileReadSettings object.
     */
    public JsonFileReadSettings() {
        setSubType(JsonEnums.FileSubTypes.READ);
    }
}
