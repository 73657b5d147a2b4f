/*
 * Keeps the resumable state of one bulk message. That state is the zip address, the per-table file
 * entries still to import, the current table and its saved raw index list. It is mirrored in a
 * persisted JSON variable and saved again after each change. get() resumes the saved state when
 * its filename matches the incoming message. loadFilesDatas then either downloads and unzips the
 * zip into a temporary folder, for a new message, or lists that folder, for a resumed one. After
 * that it builds the BulkFile list and reports SUCCESS. The processor pulls files with getNext and
 * marks each one finished with onFileDone. removeDatas wipes both the persisted state and the
 * temporary files.
 */
package fr.zalritia.core.connecteurs.esb2.bulk;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.internet.utils.DataDownloader;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulkMessageHolder {

    /**
     * The value under this key is the address handed to the zip downloader, and it identifies the
     * message when deciding whether to resume.
     */
    public static final String FILENAME = "filename";
    private static final String DATAS = "datas";
    private static final String CURRENT_TABLE = "current_table";
    private static final String SQL_RAW_INDEX = "sql_raw_index";

    /**
     * Fixed paths shared by every holder. The zip is downloaded here and extracted into the folder
     * below.
     */
    private static final String tempZipPath = AppFileStorage.getAppExternalFolderPath() + "/temp_catalogue.zip";
    private static final String tempDirPath = AppFileStorage.getAppExternalFolderPath() + "/temp_catalogue";

    /**
     * True only for a holder built from the incoming message. It selects downloading instead of
     * reusing the extracted folder.
     */
    private boolean isNew;
    /**
     * One JSON entry per table still to import. Entries are removed and saved as each table
     * completes.
     */
    private JSONArray filesInfo;
    private List<BulkFile> bulkFiles;
    private String fileUrl;
    private String currentTable;
    private JSONArray sqlRawIndex;
    /**
     * Extracted files not yet claimed by a BulkFile. getFile removes each match so that it cannot
     * be given out twice.
     */
    private List<File> files;
    /**
     * The sum of nbElement over the accepted files. BulkMessageProcessor reports it as the
     * progress total.
     */
    int nbElements = 0;


    private BulkMessageHolder(JSONObject jsonObject, boolean isNew) {
        this.isNew = isNew;
        fileUrl = GetterUtil.getString(jsonObject, FILENAME);
        filesInfo = GetterUtil.getJsonArray(jsonObject, DATAS);
        currentTable = GetterUtil.getString(jsonObject, CURRENT_TABLE);
        sqlRawIndex = GetterUtil.getJsonArray(jsonObject, SQL_RAW_INDEX);
    }

    /**
     * The saved holder is reused only if its filename matches the new one and it still lists
     * files. Otherwise the new message starts fresh. The filenames are compared as plain
     * strings.
     */
    static BulkMessageHolder get(JSONObject newHolderInfo) {
        // The saved state is the JSON last written by save(), or the empty object written by
        // removeDatas.
        BulkMessageHolder savedBulk = new BulkMessageHolder(RoverCashVariableInstance.SYNCHRO_BULK_HOLDER.get(), false);
        BulkMessageHolder newBulk = new BulkMessageHolder(newHolderInfo, true);

        // For example, if the saved filename equals the new one but its datas array is empty
        // because every table finished, the new holder is used and the zip is downloaded again.
        if (!savedBulk.fileUrl.equals(newBulk.fileUrl) || savedBulk.filesInfo.length() <= 0) {
            Log_Dev.synchro_bulk.i(BulkMessageHolder.class, "get", "Nouveau message de bulk a traiter");
            return newBulk;
        } else {
            Log_Dev.synchro_bulk.i(BulkMessageHolder.class, "get", "Récupération d'un message de bulk");
            return savedBulk;
        }
    }

    /**
     * Valid only after initBulkFiles has built the list.
     */
    public boolean isEmpty() {
        return bulkFiles.isEmpty();
    }

    /**
     * If a put throws, the error is printed and the partly filled object is still stored.
     */
    private void save() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(DATAS, filesInfo);
            obj.put(FILENAME, fileUrl);
            obj.put(CURRENT_TABLE, currentTable);
            obj.put(SQL_RAW_INDEX, sqlRawIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RoverCashVariableInstance.SYNCHRO_BULK_HOLDER.set(obj);
    }

    /**
     * Records which table the saved index list belongs to, so that a resumed run gives it back to
     * that table's BulkFile in initBulkFiles.
     */
    public void saveRawIndex(String currentTable, List<String> indexes) {
        this.currentTable = currentTable;
        this.sqlRawIndex = new JSONArray(indexes);
        save();
    }

    /**
     * Storing an empty object makes the next get() start from the incoming message.
     */
    public void removeDatas() {
        RoverCashVariableInstance.SYNCHRO_BULK_HOLDER.set(new JSONObject());
        FileUtils.removeFolderAndContent(tempDirPath, true);
        FileUtils.removeFolderAndContent(tempZipPath, true);
    }

    public BulkFile getNext() {
        // The caller must check isEmpty first, because ArrayList.remove(0) throws on an empty
        // list. When no extracted file matches, the BulkFile is still returned, without a CSV
        // file, after a warning.
        BulkFile next = bulkFiles.remove(0);
        File csvFile = getFile(next);
        if (csvFile != null) {
            next.setCsvFile(csvFile);
        } else {
            Log_Dev.synchro_bulk.w(getClass(), "getNext", "Fichier introuvable " + next.fileName);
        }
        return next;
    }

    private File getFile(BulkFile bulk) {
        for (int i = 0; i < files.size(); i++) {
            // String.matches treats the BulkFile name as a regular expression that must match the
            // whole file name. The first match is removed and returned.
            if (files.get(i).getName().matches(bulk.fileName)) {
                return files.remove(i);
            }
        }
        return null;
    }

    public void loadFilesDatas(GetResponse<BulkResult> listener) {
        // Either branch ends in initBulkFiles, which reports SUCCESS, unless the download reports
        // a failure or an exception is thrown here.
        if (isNew) {
            Log_Dev.synchro_bulk.i(getClass(), "loadFilesDatas", "Debut process: on cré les dossiers");
            FileUtils.createFile(tempZipPath, true);
            FileUtils.removeFolderAndContent(tempDirPath, true);
            downLoadCsvZip(listener);
        } else {
            try {
                File[] filesArr = new File(tempDirPath).listFiles();
                // listFiles returns null when the folder does not exist. The list is then empty,
                // so no BulkFile receives a CSV file.
                files = filesArr != null ? new ArrayList<>(Arrays.asList(filesArr)) : new ArrayList<>();
                initBulkFiles(listener);
            } catch (Exception e) {
                Log_Dev.synchro_bulk.w(BulkMessageHolder.class, "loadFilesDatas", e);
                listener.onFailed("Crash dans la pool");
            }
        }
    }

    public void onFileDone(BulkFile bulkFile) {
        // Clears the current table so that its saved index list is not restored for another table.
        // If no entry matches, nothing is saved.
        currentTable = "";
        for (int i = 0; i < filesInfo.length(); i++) {
            try {
                // The first entry whose table matches, as a regular expression, is removed and
                // persisted, so a resume skips that table.
                if (bulkFile.table.matches(GetterUtil.getString(filesInfo.getJSONObject(i), "table"))) {
                    filesInfo.remove(i);
                    save();
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void downLoadCsvZip(GetResponse<BulkResult> listener) {
        Log_Dev.synchro_bulk.i(getClass(), "downloadCsvZip", "Debut téléchargement du zip");
        // On success the extracted files are kept and the BulkFile list is built. A non-fatal
        // failure after every retry is reported through onFailed. A fatal one answers FATAL
        // through onResponse.
        new CSVDownloader(fileUrl, new GetResponse<List<File>>() {
            @Override
            public void onResponse(List<File> files) {
                Log_Dev.synchro_bulk.i(BulkMessageProcessor.class, "downloadZip#onResponse", "Succés du téléchargement");
                BulkMessageHolder.this.files = new ArrayList<>(files);
                initBulkFiles(listener);
            }

            @Override
            public void onFailed() {
                Log_Dev.synchro_bulk.w(BulkMessageProcessor.class, "downloadZip#onFail", "Echec du téléchargement");
                listener.onFailed("Echec du téléchargement");
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onResponse(BulkResult.FATAL);
            }
        }).start();
    }

    private void initBulkFiles(GetResponse<BulkResult> listener) {
        // Entries that fail isOK, or that cannot be read as JSON objects, are skipped. For
        // example, entries A with 100 rows and B with 250, saved as the current table with index
        // ["i1"], give the list [A, B] with ["i1"] restored on B and nbElements 350.
        bulkFiles = new ArrayList<>();
        for (int i = 0; i < filesInfo.length(); i++) {
            try {
                BulkFile bulkFile = new BulkFile(filesInfo.getJSONObject(i));
                if (bulkFile.isOK()) {
                    if (bulkFile.table.matches(currentTable) && sqlRawIndex.length() > 0) {
                        List<String> savedSqlRawIndex = new ArrayList<>();
                        for (int index = 0; index < sqlRawIndex.length(); index++) {
                            savedSqlRawIndex.add(sqlRawIndex.getString(index));
                        }
                        bulkFile.setSqlRawIndex(savedSqlRawIndex);
                        Log_Dev.synchro_bulk.i(getClass(), "initBulkFiles", "On reload la liste des index via les infos sauvegardés");
                    }
                    nbElements += bulkFile.nbElement;
                    bulkFiles.add(bulkFile);
                    Log_Dev.synchro_bulk.i(getClass(), "initBulkDatas", "Table " + bulkFile.table + ": " + bulkFile.nbElement + " élements");
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        Log_Dev.synchro_bulk.i(getClass(), "initBulkDatas", "Nombre de fichier bulk a gérer: " + bulkFiles.size());
        Log_Dev.synchro_bulk.i(getClass(), "initBulkDatas", "Quantités de lignes à insérer: " + nbElements);
        // The list is saved and SUCCESS is reported even when no entry was accepted. In that case
        // the processor finds the holder empty and finishes straight away.
        save();
        listener.onResponse(BulkResult.SUCCESS);
    }

    /**
     * Downloads the zip to the shared zip path on the bulk executor, retries non-fatal failures,
     * then unzips into the temporary folder.
     */
    private static class CSVDownloader {

        /**
         * The number of download attempts left. Each non-fatal failure decrements it and starts a
         * new attempt while it is above zero, so at most five downloads are made.
         */
        int nbrTry = 5;
        String url;
        GetResponse<List<File>> listener;
        Runnable fatalListener;

        CSVDownloader(String url, GetResponse<List<File>> response, Runnable fatalListener) {
            this.url = url;
            this.listener = response;
            this.fatalListener = fatalListener;
        }

        public void start() {
            DataDownloader downloader = new DataDownloader(url, tempZipPath, new DataDownloader.DownloaderListener() {
                @Override
                public void onFailed(boolean fatal) {
                    if (fatal) {
                        // A fatal failure is never retried.
                        fatalListener.run();
                    } else {
                        nbrTry--;
                        if (nbrTry > 0) {
                            start();
                        } else {
                            listener.onFailed();
                        }
                    }
                }

                @Override
                public void onSuccess(File result) {
                    // A failed unzip is reported through onFailed without using the remaining
                    // download attempts.
                    unzip(result);
                }
            }, 600000, Log_Dev.synchro_bulk);
            downloader.executeOnExecutor(BulkMessageProcessor.BULK_PROCESS_EXECUTOR);
        }

        private void unzip(File zipFile) {
            BulkMessageProcessor.BULK_PROCESS_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    List<File> files = FileUtils.unzipFiles(zipFile, tempDirPath);
                    // A null or empty extraction counts as a failure.
                    if (files != null && files.size() != 0) {
                        listener.onResponse(files);
                    } else {
                        listener.onFailed();
                    }
                }
            });
        }
    }
}
