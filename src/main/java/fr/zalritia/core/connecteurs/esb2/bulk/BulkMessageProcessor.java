/*
 * Carries out the import of one bulk message. The holder's files are loaded off the main thread,
 * the total is reported through injectMax, and then the files are read one at a time by a
 * BulkFileProcessor. Each file's success or failure callback calls readNextFile again, so the
 * files run as a chain. Per-file row counts are summed into a cumulative progress value. When the
 * holder is empty, the holder data is removed and one result is reported. Fast-mode changes and
 * user interruptions are passed to the file processor currently running.
 */
package fr.zalritia.core.connecteurs.esb2.bulk;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.logger.Log_Dev;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public class BulkMessageProcessor {

    /**
     * Used by BulkManager.doOnExecutor and by BulkMessageHolder's download and unzip steps.
     */
    static final ThreadPoolExecutor BULK_PROCESS_EXECUTOR = new ThreadPoolsManager.RCThreadPoolExecutor(
            "BULK_PROCESS_EXECUTOR",
            1,
            1,
            10);

    private final BulkMessageHolder bulkMessageHolder;
    private final BulkParams bulkParams;

    /**
     * Set by start. BulkManager passes itself, so results and progress flow back to it.
     */
    private BulkProcessListener listener;

    /**
     * Holds the current file's start time, and is reused in onSuccess to hold that file's elapsed
     * time.
     */
    private long time;
    private long fullTime = 0;
    private int nbDoneDatas = 0;
    /**
     * Set by the file callbacks and reset in startReadFiles. Together they decide the final
     * result.
     */
    boolean fail = false, fatalFail = false;
    /**
     * The total duration of files that finished with zero rows.
     */
    private long lostTime = 0;

    private BulkFileProcessor currentFileProcessor;


    BulkMessageProcessor(JSONObject com, BulkParams bulkParams) {
        this.bulkMessageHolder = BulkMessageHolder.get(com);
        this.bulkParams = bulkParams;
    }

    public boolean isFast() {
        return this.bulkParams.isFast();
    }

    void start(BulkProcessListener listener) {
        this.listener = listener;
        BulkManager.doOnExecutor(new Runnable() {

            @Override
            public void run() {
                bulkMessageHolder.loadFilesDatas(new GetResponse<BulkResult>() {

                    @Override
                    public void onResponse(BulkResult result) {
                        // Only SUCCESS goes on to read files. Any other result, such as FATAL from
                        // the downloader, clears the holder data and is passed on unchanged.
                        if (result == BulkResult.SUCCESS) {
                            listener.injectMax(bulkMessageHolder.nbElements);
                            startReadFiles();
                        } else {
                            bulkMessageHolder.removeDatas();
                            listener.onResponse(result);
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        // Any load failure is reported as KO after the temporary data is cleared.
                        bulkMessageHolder.removeDatas();
                        listener.onResponse(BulkResult.KO);
                    }
                });
            }
        });
    }

    private void startReadFiles() {
        // Catches only exceptions thrown from readNextFile on this call stack and reports them as
        // KO.
        try {
            fail = false;
            fatalFail = false;
            readNextFile();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log_Dev.synchro_bulk.w(getClass(), "initBulkDatas", ex);
            listener.onResponse(BulkResult.KO);
        }
    }

    public void goFast(boolean fast) {
        Log_Dev.synchro_bulk.i(getClass(), "goFast", "Passage du process courant en FAST");
        // Changing the parameters also affects file processors created later, while the current
        // one is switched directly.
        bulkParams.setFast(fast);
        if (currentFileProcessor != null) {
            currentFileProcessor.setFast(fast);
        }
    }

    public void onUserInteraction() {
        if (currentFileProcessor != null) {
            currentFileProcessor.interruption();
        }
    }

    public boolean isInterrupted() {
        return currentFileProcessor != null && currentFileProcessor.interrupted;
    }

    private void readNextFile() {
        if (bulkMessageHolder.isEmpty()) {
            Log_Dev.synchro_bulk.i(getClass(), "readNextFile", "Fin de lecture des fichiers bulk SUCCES en " + fullTime + "ms");
            // A failure takes priority over a fatal failure. For example, one table calling onFail
            // and another calling onFatalFail gives KO.
            BulkResult result = fail ? BulkResult.KO : fatalFail ? BulkResult.FATAL : BulkResult.SUCCESS;
            bulkMessageHolder.removeDatas();
            listener.onResponse(result);
        } else {
            BulkFile bulkFile = bulkMessageHolder.getNext();
            if (bulkFile != null) {
                time = System.currentTimeMillis();
                BulkFileProcessor bulkFileProcessor = BulkFileProcessor.get(bulkMessageHolder, bulkFile, bulkParams, new BulkFileProcessor.BulkFileListener() {
                    @Override
                    public void onSuccess(int nbDone) {
                        // From here on, time holds this file's elapsed milliseconds.
                        time = System.currentTimeMillis() - time;
                        if (nbDone > 0) {
                            Log_Dev.synchro_bulk.i(BulkMessageProcessor.class, "readNextFile#onSuccess", "Succés pour la table " + bulkFile.table + ": " + nbDone + " en " + time + "ms");
                            if (bulkFile.nbElement == 0) {
                                Log_Dev.synchro_bulk.w(BulkMessageProcessor.class, "readNextFile#onSuccess", "La table " + bulkFile.table + " n'a pas le bon nombre d'élément de renseigné !!");
                            }
                        } else {
                            if (time > 20) {
                                Log_Dev.synchro_bulk.w(BulkMessageProcessor.class, "readNextFile#onSuccess", "Perte de temps pour la table " + bulkFile.table + " " + time + "ms");
                            }
                            lostTime += time;
                        }
                        fullTime += time;
                        // Only a successful table is removed from the persisted list. A failed one
                        // just moves the chain on to the next file.
                        bulkMessageHolder.onFileDone(bulkFile);
                        readNextFile();
                    }

                    @Override
                    public void injectValues(int nbValues) {
                        // nbValues is a per-call delta. For example, 100 and then 250 are reported
                        // as 100 and then 350.
                        nbDoneDatas += nbValues;
                        listener.injectValues(nbDoneDatas);
                    }

                    @Override
                    public void onFail() {
                        Log_Dev.synchro_bulk.w(getClass(), "readNextFile#onFail", "Echec pour la table " + bulkFile.table);
                        fail = true;
                        readNextFile();
                    }

                    @Override
                    public void onFatalFail() {
                        Log_Dev.synchro_bulk.w(getClass(), "readNextFile#onFatalFail", "Echec pour la table " + bulkFile.table);
                        fatalFail = true;
                        readNextFile();
                    }
                });

                currentFileProcessor = bulkFileProcessor;
                if (currentFileProcessor != null) {
                    currentFileProcessor.start();
                }
            } else {
                readNextFile();
            }
        }
    }
}
