package com.alnolix.fr.jc3api;
import com.alnolix.fr.jc3api.json.JsonBarcodeSettings;
import com.alnolix.fr.jc3api.json.JsonBuilder;
import com.alnolix.fr.jc3api.json.JsonEnums;
import com.alnolix.fr.jc3api.json.JsonFileC3LoggerListSettings;
import com.alnolix.fr.jc3api.json.JsonFileC3LoggerReadSettings;
import com.alnolix.fr.jc3api.json.JsonFileC3LoggerSetupSettings;
import com.alnolix.fr.jc3api.json.JsonFileHostWriteSettings;
import com.alnolix.fr.jc3api.json.JsonFilePackageActivateSettings;
import com.alnolix.fr.jc3api.json.JsonFileSystemWriteSettings;
import com.alnolix.fr.jc3api.json.JsonFileWriteSettings;
import com.alnolix.fr.jc3api.json.JsonOperationResultFile;
import com.alnolix.fr.jc3api.json.JsonOperationResultRunningList;
import com.alnolix.fr.jc3api.json.JsonParser;
import com.alnolix.fr.jc3api.json.JsonResponse;
import com.alnolix.fr.jc3api.json.JsonResponseRunningList;
import com.alnolix.fr.jc3api.json.JsonRunningListSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * C3 Application Interface - base class / methods
 *
 */
public abstract class JC3ApiInterface implements JC3ApiConstants, JC3ApiInterfaceLite {

    /**
     * User-Interface access callbacks
     *
     */
    public interface JC3ApiCallbacks {

        void display(String text, int mode);

        void printTicket(String json);

        int getSalesConfirmation();

        int getSecurity();

        boolean keyAvailable();

        int getKey();

        int getString(StringBuffer buffer, int maxLength, String text);
    }

    protected JC3ApiCallbacks callbacks_;
    protected JC3ApiParams params_;
    protected Logger logger_;
    protected boolean disableJsonFunction6_;
    protected boolean ignoreJsonFileAction_;
    protected String downloadC3FilePath_;
    protected String downloadC3FileName_;

    /**
     * Process a C3 file package to download on the target outdoor terminal
     *
     * @param iTerminalId the ID of the target outdoor terminal
     * @param terminalType the type of the target outdoor terminal
     * @param filePath the C3 file package to download
     * @return the C3 response / status
     */
    private JC3ApiC3Rspn processC3FilePackageWrite(final String iTerminalId, final String terminalType, final String filePath) {
        JC3ApiC3Rspn rspn = null;
        List<String> filesList;
        JsonFileSystemWriteSettings settings;
        JsonFileHostWriteSettings settingsh;
        JsonOperationResultFile[] resultFile;
        int idx;
        JsonFilePackageActivateSettings settings2;
        JC3ApiC3Rspn rspnActivate;
        JC3ApiC3RspnExt rspnExt;
        boolean doActivate;
        boolean doReboot;
        File fileTmpZipDir;

        // Each of the three arguments must be non-null. If any is null, nothing is done and null
        // is returned instead of an error response.
        if ((iTerminalId != null) && (terminalType != null) && (filePath != null)) {

            logger_.info("Processing C3 package `" + filePath + "' (terminal type : " + terminalType + ") ...");

            File file = new File(filePath);
            if (file.exists() && file.isFile()) {

                String fileDir = JC3ApiUtils.getPathFromFile(filePath);
                fileTmpZipDir = new File(fileDir + FS + "tmpzip");
                if (fileTmpZipDir.exists()) {
                    // File.delete removes a file or an empty directory only, and its result is
                    // ignored here. The finally block below deletes the temporary directory again
                    // after processing.
                    fileTmpZipDir.delete();
                }

                FileInputStream inputStream = null;
                try {

                    // Unzip file to be downloaded on the target terminal
                    JC3ApiUtils.createDir(fileTmpZipDir.getPath());
                    logger_.info("Created directory `" + fileTmpZipDir.getPath() + "'");

                    JC3ApiUtils.unzipFile(file, fileTmpZipDir.getPath());
                    logger_.info("C3 package `" + filePath + "' unzipped to `" + fileTmpZipDir.getPath() + "'");

                    filesList = new ArrayList<String>();

                    // Browse / retrieve unzipped / downloadable files 
                    // & memorize the catalog file if contained within the package
                    File catalogFile = null;
                    // Only regular files at the top level of the unzipped tree are considered;
                    // subdirectories are skipped. listFiles gives no fixed order.
                    File[] list = fileTmpZipDir.listFiles();
                    for (File f : list) {
                        if (f.isFile()) {
                            // The catalog is found by its name suffix, terminal type followed by
                            // ".prp". For a terminal type "X", "pkgX.prp" would match. If several
                            // files match, the last one listed wins. The catalog is kept out of
                            // filesList, so a catalog entry can never refer to itself.
                            if (f.getName().endsWith(terminalType + ".prp")) {
                                catalogFile = f;
                            } else {
                                filesList.add(f.getName());
                            }
                        }
                    }

                    if (catalogFile == null) {
                        logger_.error("Missing catalog for terminal type " + terminalType + " in C3 package !");
                        if (callbacks_ != null) {
                            callbacks_.display(terminalType + " catalog not found", 2);
                        }
                        // A missing catalog is reported with the same error code as a missing
                        // method parameter.
                        rspn = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
                        return rspn;
                    } else {

                        logger_.info("Validating catalog `" + catalogFile.getName() + "' ...");

                        // Parse catalog file
                        // & make sure that all the files referenced within this file
                        // are present within the package that has been provided
                        Properties properties = new Properties();
                        // inputStream is closed in the finally block, not here, so the early
                        // returns below do not leak it.
                        inputStream = new FileInputStream(catalogFile);
                        properties.load(inputStream);

                        String filename;
                        // Make sure files are present within the C3 file package
                        idx = 1;
                        do {
                            if ((filename = properties.getProperty("FILE.SYSTEM." + idx)) != null) {
                                if (!filesList.contains(filename)) {
                                    logger_.error("Missing SYSTEM file `" + filename + "' in `" + filePath + "' !");
                                    if (callbacks_ != null) {
                                        callbacks_.display(filename + " SYSTEM file not found", 2);
                                    }
                                    rspn = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
                                    return rspn;
                                } else {
                                    logger_.info("SYSTEM file " + idx + " `" + filename + "' present");
                                }
                            } else {
                                break;
                            }
                            idx++;
                        } while (true);

                        // HOST entries follow the same numbering rule as SYSTEM entries. All
                        // SYSTEM and HOST files are checked before any byte is sent, so an
                        // incomplete package never starts a transfer.
                        idx = 1;
                        do {
                            if ((filename = properties.getProperty("FILE.HOST." + idx)) != null) {
                                if (!filesList.contains(filename)) {
                                    logger_.error("Missing HOST file `" + filename + "' in `" + filePath + "' !");
                                    if (callbacks_ != null) {
                                        callbacks_.display(filename + " HOST file not found", 2);
                                    }
                                    rspn = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
                                    return rspn;
                                } else {
                                    logger_.info("HOST file " + idx + " `" + filename + "' present");
                                }
                            } else {
                                break;
                            }
                            idx++;
                        } while (true);

                        // rspn is still null at this point, so a failure to disable the logger
                        // makes the method return null. No file has been written yet.
                        if (!processC3FileC3LoggerDisable(iTerminalId)) {
                            logger_.error("Failed to disable C3 Logger, aborting transfer !");
                            return rspn;
                        }

                        // While ignoreJsonFileAction_ is set, processC3FileWrite does not reboot
                        // after a write that asks for it. Reboot requests are collected in
                        // doReboot and acted on only after activation. Both flags are reset in
                        // finally.
                        disableJsonFunction6_ = true;
                        ignoreJsonFileAction_ = true;

                        long fileChrono = JC3ApiUtils.GetTick();
                        long totalBytes = 0;
                        doReboot = false;
                        doActivate = true;
                        // A single-element array is reused for every write and for the activation.
                        // Each call overwrites resultFile[0], so it only ever holds the latest
                        // result.
                        resultFile = new JsonOperationResultFile[1];

                        idx = 1;
                        // The first failed SYSTEM write clears doActivate. That stops this loop,
                        // skips the HOST loop entirely, and prevents activation and reboot.
                        while (doActivate) {

                            if ((filename = properties.getProperty("FILE.SYSTEM." + idx)) != null) {

                                logger_.info("Processing SYSTEM file " + idx + " `" + filename + "' ...");

                                // Download / write SYSTEM file
                                settings = new JsonFileSystemWriteSettings();
                                settings.setFileName(fileTmpZipDir.getPath() + FS + filename);
                                // The sizes are summed only to log the transfer rate once all
                                // writes are done.
                                totalBytes += settings.getFileSize();
                                rspn = processC3FileSystemWrite(iTerminalId, false, settings, resultFile);
                                if ((rspn == null) || (rspn.getcC3ErrorInt() != 0)
                                        || (resultFile[0] == null) || (resultFile[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS)) {
                                    logger_.error("Error while processing SYSTEM file " + filename);
                                    doActivate = false;
                                }
                                // Check if the SYSTEM file requires a terminal reboot
                                if (doActivate && (resultFile[0].getFileAction() == JsonEnums.FileActions.REBOOT)) {
                                    doReboot = true;
                                }
                            } else {
                                break;
                            }
                            idx++;
                        }

                        idx = 1;
                        // This loop does not run at all if a SYSTEM write failed. The same index
                        // rules apply to HOST entries.
                        while (doActivate) {

                            if ((filename = properties.getProperty("FILE.HOST." + idx)) != null) {

                                logger_.info("Processing HOST file " + idx + " `" + filename + "' ...");

                                // Download / write HOST file
                                settingsh = new JsonFileHostWriteSettings();
                                settingsh.setFileName(fileTmpZipDir.getPath() + FS + filename);
                                totalBytes += settingsh.getFileSize();
                                rspn = processC3FileHostWrite(iTerminalId, false, settingsh, resultFile);
                                if ((rspn == null) || (rspn.getcC3ErrorInt() != 0)
                                        || (resultFile[0] == null) || (resultFile[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS)) {
                                    logger_.error("Error while processing HOST file " + filename);
                                    doActivate = false;
                                }

                                // Check if the HOST file requires a terminal reboot
                                if (doActivate && (resultFile[0].getFileAction() == JsonEnums.FileActions.REBOOT)) {
                                    doReboot = true;
                                }
                            } else {
                                break;
                            }
                            idx++;
                        }

                        // The rate covers all bytes queued for writing, including those of a
                        // failed last file.
                        JC3ApiUtils.logFileRate(logger_, "DOWNLOAD PACKAGE", totalBytes, fileChrono);

                        // The logger is re-enabled whether or not the transfer succeeded. Its
                        // result is ignored, so a failure here does not affect the returned
                        // status.
                        processC3FileC3LoggerEnable(iTerminalId);

                        // Activate SYSTEM software package
                        if (doActivate) {

                            settings2 = new JsonFilePackageActivateSettings();
                            // Activation reuses resultFile, so the checks below read the
                            // activation result, not the result of the last write.
                            rspnActivate = processC3FilePackageActivate(iTerminalId, true, settings2, resultFile);

                            if ((rspnActivate == null) || (rspnActivate.getcC3ErrorInt() != 0)
                                    || (resultFile[0] == null) || (resultFile[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS)) {
                                logger_.error("Error while activating the software package");
                                doActivate = false;
                            }
                        }

                        // A reboot happens only when every write and the activation succeeded and
                        // at least one file asked for it.
                        if (doActivate && doReboot) {
                            processC3RebootTerminal(iTerminalId);
                        }

                        // A fresh response replaces the one from the last write. The caller only
                        // sees "0000" for full success, or the fixed string "0311" for any failed
                        // write or activation.
                        if (params_.isC3ApiExtended()) {
                            rspnExt = new JC3ApiC3RspnExt();
                            rspn = rspnExt;
                        } else {
                            rspn = new JC3ApiC3Rspn();
                        }
                        rspn.setcC3ErrorStr(doActivate ? "0000" : "0311");
                        return rspn;
                    }
                } catch (Exception e) {
                    logger_.error("Failed to unzip / process package : " + e);
                    rspn = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INTERNAL_EXCEPTION);
                } finally {
                    disableJsonFunction6_ = false;
                    ignoreJsonFileAction_ = false;
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ioException) {
                        }
                    }
                    JC3ApiUtils.deleteDirectory(fileTmpZipDir, logger_);
                }
            } else {
                logger_.error("Invalid file / does not exist `" + filePath + "'");
                rspn = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
            }
        }
        return rspn;
    }

    /**
     * Process / activate the previously downloaded C3 package on the target terminal
     *
     * @param iTerminalId the ID of the target outdoor terminal
     * @param iIsAsync wait - or not - for asynchronous completion
     * @param settings additional activation settings/parameters
     * @param result the JSON result of the operation
     * @return the C3 response / status
     */
    private JC3ApiC3Rspn processC3FilePackageActivate(String iTerminalId, boolean iIsAsync, JsonFilePackageActivateSettings settings, JsonOperationResultFile[] result) {

        // Activation goes through the generic file operation, with no reboot handling of its own.
        // The caller decides about rebooting.
        final JC3ApiC3Rspn rspn;

        rspn = processC3File(iTerminalId, iIsAsync, settings, result);
        return rspn;
    }

    /**
     * Process / download a file to the target outdoor terminal
     *
     * @param iTerminalId the ID of the target outdoor terminal
     * @param iIsAsync if the method has returned before the completion of the file operation with the terminal
     * @param settings the settings for this operations - uses the JSON object classes to define the parameters
     * @param results an array of JSON result file objects
     * @return the C3 response / status
     */
    protected JC3ApiC3Rspn processC3FileWrite(String iTerminalId, boolean iIsAsync, JsonFileWriteSettings settings, JsonOperationResultFile[] results) {

        JC3ApiC3Rspn rspn;

        // The requested path and name are kept in fields before the transfer. They stay set after
        // the call and are overwritten by the next write.
        downloadC3FilePath_ = settings.getFilePath();
        downloadC3FileName_ = settings.getFileName();

        // results must be a non-null array with at least one element, because element 0 is read
        // below.
        rspn = processC3File(iTerminalId, iIsAsync, settings, results);
        if ((rspn != null) && (rspn.getcC3ErrorInt() == 0)) {

            // The terminal is rebooted right away only for a successful standalone write that
            // reports REBOOT. During a package write, ignoreJsonFileAction_ defers the reboot to
            // the caller.
            if ((results[0] != null) && (results[0].getStatus() == JsonEnums.OperationStatuses.SUCCESS)
                    && !ignoreJsonFileAction_ && (results[0].getFileAction() == JsonEnums.FileActions.REBOOT)) {

                processC3RebootTerminal(iTerminalId);
            }
        }

        return rspn;
    }

    /**
     * Process / download a HOST file to the target outdoor terminal
     *
     * @param iTerminalId the ID of the target outdoor terminal
     * @param iIsAsync if the method has returned before the completion of the file operation with the terminal
     * @param settings the settings for this operations - uses the JSON object classes to define the parameters
     * @param results an array of JSON result file objects
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3FileHostWrite(final String iTerminalId, final boolean iIsAsync, final JsonFileHostWriteSettings settings, final JsonOperationResultFile[] results) {
        final JC3ApiC3Rspn rspn;

        rspn = processC3FileWrite(iTerminalId, iIsAsync, settings, results);
        return rspn;
    }

    /**
     * Process / download a SYSTEM file to the target outdoor terminal
     *
     * @param iTerminalId the ID of the target outdoor terminal
     * @param iIsAsync if the method has returned before the completion of the file operation with the terminal
     * @param settings the settings for this operations - uses the JSON object classes to define the parameters
     * @param results an array of JSON result file objects
     * @return the C3 response / status
     */
    private JC3ApiC3Rspn processC3FileSystemWrite(String iTerminalId, boolean iIsAsync, JsonFileSystemWriteSettings settings, JsonOperationResultFile[] results) {
        final JC3ApiC3Rspn rspn;

        rspn = processC3FileWrite(iTerminalId, iIsAsync, settings, results);
        return rspn;
    }

    /**
     * Process / list files from the C3 embedded LOGGER system
     *
     * @param iTerminalId the ID of the target outdoor terminal
     * @param iIsAsync if the method has returned before the completion of the file operation with the terminal
     * @param settings the settings for this operations - uses the JSON object classes to define the parameters
     * @param results an array of JSON result file objects
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3FileC3LoggerList(String iTerminalId, boolean iIsAsync, JsonFileC3LoggerListSettings settings, JsonOperationResultFile[] results) {
        final JC3ApiC3Rspn rspn;

        rspn = processC3File(iTerminalId, iIsAsync, settings, results);
        return rspn;
    }

    /**
     * Process/read a C3 embedded LOGGER file
     *
     * @param iTerminalId the ID of the target outdoor terminal
     * @param iIsAsync if the method has returned before the completion of the file operation with the terminal
     * @param settings the settings for this operations - uses the JSON object classes to define the parameters
     * @param results an array of JSON result file objects
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3FileC3LoggerRead(String iTerminalId, boolean iIsAsync, JsonFileC3LoggerReadSettings settings, JsonOperationResultFile[] results) {
        final JC3ApiC3Rspn rspn;

        rspn = processC3File(iTerminalId, iIsAsync, settings, results);
        return rspn;
    }

    /**
     * Process / setup the C3 embedded LOGGER system
     *
     * @param iTerminalId the ID of the target outdoor terminal
     * @param iIsAsync if the method has returned before the completion of the file operation with the terminal
     * @param settings the settings for this operations - uses the JSON object classes to define the parameters
     * @param results an array of JSON result file objects
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3FileC3LoggerSetup(String iTerminalId, boolean iIsAsync, JsonFileC3LoggerSetupSettings settings, JsonOperationResultFile[] results) {
        final JC3ApiC3Rspn rspn;

        rspn = processC3File(iTerminalId, iIsAsync, settings, results);
        return rspn;
    }

    /**
     * Enable the C3 embedded LOGGER system (after a full file package / system software package download has been performed)
     *
     * @param iTerminalId the ID of the target outdoor terminal
     */
    public boolean processC3FileC3LoggerEnable(String iTerminalId) {

        logger_.info("Enabling C3 embedded LOGGER system ...");
        JsonFileC3LoggerSetupSettings settings = new JsonFileC3LoggerSetupSettings();
        // This is the number of daily LOGGER files the terminal keeps.
        settings.setC3LoggerNbDays(20); // Default number of kept dayly LOGGER files is 20
        JsonOperationResultFile[] results = new JsonOperationResultFile[1];
        // The setup runs with iIsAsync set to true. The method returns true only if the C3
        // response and the file result both report success.
        JC3ApiC3Rspn rspn = processC3FileC3LoggerSetup(iTerminalId, true, settings, results);
        return ((rspn != null) && (rspn.getcC3ErrorInt() == 0) && (results[0] != null) && (results[0].getStatus() == JsonEnums.OperationStatuses.SUCCESS));
    }

    /**
     * Disable the C3 embedded LOGGER system (for a faster download of a full file package / system software package)
     *
     * @param iTerminalId the ID of the target outdoor terminal
     */
    public boolean processC3FileC3LoggerDisable(String iTerminalId) {

        logger_.info("Disabling C3 embedded LOGGER system ...");
        JsonFileC3LoggerSetupSettings settings = new JsonFileC3LoggerSetupSettings();
        // Setting zero kept days is what disables the logger. The package write calls this before
        // transferring files.
        settings.setC3LoggerNbDays(0);
        JsonOperationResultFile[] results = new JsonOperationResultFile[1];
        JC3ApiC3Rspn rspn = processC3FileC3LoggerSetup(iTerminalId, true, settings, results);
        return ((rspn != null) && (rspn.getcC3ErrorInt() == 0) && (results[0] != null) && (results[0].getStatus() == JsonEnums.OperationStatuses.SUCCESS));
    }

    /**
     * Process / retrieve running list od files from the target terminal
     *
     * @param terminalId the ID of the target outdoor terminal
     * @param settings specifics parameters of the running lists operation
     * @param results an array of JSON result file objects
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3RunningList(String terminalId, JsonRunningListSettings settings, JsonOperationResultRunningList[] results) {

        // Exactly one result slot is required; both null and any other length are rejected before
        // a command is sent.
        if ((results == null) || (results.length != 1)) {
            logger_.error("Invalid RunningList result parameter");
            JC3ApiC3Rspn rspn = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
            return rspn;
        }
        // The slot is cleared first, so a stale value from an earlier call can never look like a
        // fresh result.
        results[0] = null;

        JsonBuilder jBuilder = new JsonBuilder(logger_);
        String json = jBuilder.buildJsonCommandRunningList(true, settings);

        JC3ApiC3Cmde cmde = buildC3CmdeJson(terminalId, null, json);

        JC3ApiC3Rspn rspn = processC3Cmde(cmde);
        // The C3 response is returned even when parsing fails or the response is of another type.
        // In that case results[0] stays null, so callers must check it separately.
        if ((rspn != null) && (rspn.getcC3ErrorInt() == 0) && (rspn.getJson() != null)) {

            JsonResponse response = JsonParser.parseJsonResponse(rspn.getJson(), logger_);
            if ((response != null) && response.getOperation() != null && response.getOperation().getName() != null) {

                // Both the operation name and the concrete response class must match before the
                // cast below.
                if ((response.getOperation().getName() == JsonEnums.Operations.RUNNING_LIST)
                        && (response instanceof JsonResponseRunningList)) {

                    results[0] = (JsonOperationResultRunningList) ((JsonResponseRunningList) response).getOperationResult();

                    if (results[0] != null) {

                        // A failed status or status info is only logged. The result is still
                        // handed back to the caller.
                        if (results[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS) {
                            logger_.warn("ResultFile operation failed");
                        }

                        if (results[0].getStatusInfo() != null) {
                            logger_.warn("ResultFile Status Info : " + results[0].getStatusInfo());
                        }
                    }

                } else {
                    logger_.error("Unexpected JSON response received");
                }

            } else {
                logger_.error("Failed to parse File JSON response");
            }
        }

        return rspn;
    }

    /**
     * Process / barcode reading operation - by the target outdoor terminal
     *
     * @param terminalId the ID of the target outdoor terminal
     * @param timeout timeout value of the barcode reading operation in seconds
     * @param settings specifics parameters of the barcode reading operation
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3BarcodeRead(String terminalId, int timeout, JsonBarcodeSettings settings) {

        // Without extended callbacks, no command is sent and null is returned rather than an error
        // response.
        if (!JC3ApiUtils.isCallbacksExtended(callbacks_)) {
            logger_.warn("Cannot read barcode - user did not provide a callback supporting barcode events !");
            return null;
        }

        JsonBuilder jBuilder = new JsonBuilder(logger_);
        // timeout is in seconds.
        String json = jBuilder.buildJsonCommandBarcodeRead(timeout, settings);

        JC3ApiC3Cmde cmde = buildC3CmdeJson(terminalId, null, json);

        JC3ApiC3Rspn rspn = processC3Cmde(cmde);
        return rspn;
    }

    /**
     * Process / configure the target terminal from a barcode event
     *
     * @param terminalId the ID of the target outdoor terminal
     * @param settings specifics parameters of the barcode configuration operation
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3BarcodeConfigure(String terminalId, JsonBarcodeSettings settings) {

        // isTelium3 reports the terminal type through the one-element array. If the check itself
        // fails, the method returns null.
        boolean[] isT3 = new boolean[1];
        if (!JC3ApiUtils.isTelium3(this, terminalId, isT3, logger_)) {
            return null;
        }

        // T3 terminals are refused with null, and no command is sent.
        if (isT3[0]) {
            logger_.error("Cannot configure barcode - operation is not supported by T3 terminals !");
            return null;
        }

        JsonBuilder jBuilder = new JsonBuilder(logger_);
        String json = jBuilder.buildJsonCommandBarcodeConfigure(settings);

        JC3ApiC3Cmde cmde = buildC3CmdeJson(terminalId, null, json);

        JC3ApiC3Rspn rspn = processC3Cmde(cmde);
        return rspn;
    }

    /**
     * Process / listings and totals management operation by target terminal
     *
     * @param listings should this operations manages listings
     * @param totals should this operation manages totals
     * @param terminalId the ID of the target outdoor terminal
     * @param reference an optional reference
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3ListingsTotalsByTerminal(boolean listings, boolean totals, String terminalId, String reference) {

        C3Operations operation;
        // Both flags select the combined operation, and a single flag selects its own operation.
        // Neither flag set gives an invalid-parameter error without contacting the terminal.
        if (listings && totals) {
            operation = C3Operations.C3_OPERATION_LISTINGS_TOTALS_TERMINAL;
        } else {
            if (listings) {
                operation = C3Operations.C3_OPERATION_LISTINGS_TERMINAL;
            } else if (totals) {
                operation = C3Operations.C3_OPERATION_TOTALS_TERMINAL;
            } else {
                JC3ApiC3Rspn rspn = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
                return rspn;
            }
        }

        JC3ApiC3Rspn rspn = processC3ListingsTotals(terminalId, null, operation, reference);
        return rspn;
    }

    /**
     * Process / listings and totals management operation by merchantId. All the targets outdoor terminals must be associated with the
     * merchantId
     *
     * @param listings should this operations manages listings
     * @param totals should this operations manages totals
     * @param merchantId the targeted merchantId. All the targets outdoor terminals must be associated with the merchantId
     * @param reference an optional reference
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3ListingsTotalsByMerchant(boolean listings, boolean totals, String merchantId, String reference) {

        C3Operations operation;
        // Unlike the by-terminal variant, there is no listings-only operation per merchant.
        // Listings without totals, or neither flag, returns an invalid-parameter error.
        if (listings && totals) {
            operation = C3Operations.C3_OPERATION_LISTINGS_TOTALS_MERCHANT;
        } else if (totals) {
            operation = C3Operations.C3_OPERATION_TOTALS_MERCHANT;
        } else {
            JC3ApiC3Rspn rspn = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
            return rspn;
        }

        // The merchant ID is passed in the same position as the terminal ID in the by-terminal
        // variant.
        JC3ApiC3Rspn rspn = processC3ListingsTotals(merchantId, null, operation, reference);
        return rspn;
    }

}
