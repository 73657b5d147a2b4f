/*
 * Abstract base for file-write settings. setFileName reads a local file, checks that it exists and
 * that its size fits in an int, stores that size and a CRC16 hex string, and then splits the given
 * name into a directory path and a bare name. Only the bare name is serialized; the path is
 * transient, so Gson skips it, and getFilePath rebuilds it lazily when it is null. Size and CRC
 * have private setters and are filled only by setFileName, so before that call the size is -1 and
 * the CRC is null.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.fr.jc3api.JC3ApiUtils;

import java.io.File;

public abstract class JsonFileWriteSettings extends JsonFileSettings {
    /**
     * FileAction.
     */
    @SerializedName("FileAction")
    private JsonEnums.FileActions fileAction;

    /**
     * FileName.
     */
    @SerializedName("FileName")
    private String fileName;

    /**
     * (IMPLICIT) File path.
     */
    private transient String filePath;

    /**
     * FileSize.
     */
    @SerializedName("FileSize")
    @JsonAdapter(JsonAdapterSkipNegativeInt.class)
    private int fileSize;

    /**
     * FileCrc.
     */
    @SerializedName("FileCrc")
    private String fileCrc;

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
        // The length is checked on the full name including its path, before the file is touched:
        // 256 characters pass and 257 throw.
        if (fileName.length() > 256) {
            throw new IllegalArgumentException("File FileName too long : 256 characters max");
        }

        // The full name is stored before the file checks, so the messages below can use
        // getFileName(), and the name remains stored even when a later check throws.
        this.fileName = fileName;

        // (Re)compute size, CRC and file path.
        File file = new File(fileName);
        if (!file.exists()) {
            throw new IllegalArgumentException("Filename `" + getFileName() + "' does not exist");
        }
        // File.length() returns a long, so anything above Integer.MAX_VALUE is refused here before
        // it is narrowed to an int.
        if (file.length() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Filename `" + getFileName() + "' is too large");
        }
        // Thanks to the check above, this narrowing keeps the exact value; a 1500-byte file gives
        // fileSize 1500.
        setFileSize(Long.valueOf(file.length()).intValue());

        int crc = JC3ApiUtils.computeCrc16(file);
        // computeCrc16 signals failure with -1; any other result is formatted as hex.
        if (crc == -1) {
            throw new IllegalArgumentException("Failed to compute Crc16 on file `" + getFileName() + "'");
        }
        // setFileCrc demands exactly 4 characters, so a formatted value of any other length throws
        // here.
        setFileCrc(LogUtil.getIntToHexStr(crc));

        // The split must run last because it replaces fileName with the bare name, whereas the
        // File checks above need the full path.
        splitFileName();
    }

    /**
     * @return FilePath.
     */
    public String getFilePath() {
        // filePath is null after Gson deserialization (it is transient) or before any name is set.
        // Splitting then derives it from the stored name, and it stays null if there is no name.
        if (filePath == null) {
            splitFileName();
        }

        return filePath;
    }

    /**
     * @param filePath ...
     */
    private void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Split FileName into FilePath and a bare FileName.
     */
    private void splitFileName() {
        // The path is taken first because the next line overwrites fileName. On a second call, the
        // split works on the already bare name.
        if (fileName != null) {
            setFilePath(JC3ApiUtils.getPathFromFile(fileName));
            fileName = JC3ApiUtils.removePathFromFile(fileName);
        }
    }

    /**
     * @return FileAction.
     */
    public JsonEnums.FileActions getFileAction() {
        return fileAction;
    }

    /**
     * @param fileAction ...
     */
    public void setFileAction(JsonEnums.FileActions fileAction) {
        this.fileAction = fileAction;
    }

    /**
     * @return FileSize.
     */
    public int getFileSize() {
        return fileSize;
    }

    /**
     * @param fileSize ...
     */
    private void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * @return FileCrc.
     */
    public String getFileCrc() {
        return fileCrc;
    }

    /**
     * @param fileCrc ...
     */
    private void setFileCrc(String fileCrc) {
        // Only the length is checked, not which characters appear. A null value throws
        // NullPointerException.
        if (fileCrc.length() != 4) {
            throw new IllegalArgumentException("File FileCrc invalid : expecting 4 characters");
        }

        this.fileCrc = fileCrc;
    }

    /**
     * Instantiates a JsonFileWriteSettings object.
     */
    public JsonFileWriteSettings() {
        setSubType(JsonEnums.FileSubTypes.WRITE);

        // -1 marks a size not yet computed; the private setter is called again only from
        // setFileName, and the field's JSON form comes from JsonAdapterSkipNegativeInt.
        setFileSize(-1);
    }
}
