/*
 * Applies one bulk CSV file to the local database. get picks an insert or a delete processor by
 * method. start runs prepare, which reads the header and calls fileReading, which works in packs
 * of packSize rows and then calls end to flush the remainder and report. After each pack the
 * processor checks an interruption flag under a lock shared by all processors; if it is set, the
 * processor marks itself paused and returns with the reader open. restartAfetrInterruption later
 * resumes reading on BulkManager's executor, either 10 seconds after interruption or at once when
 * fast mode is switched on.
 */
package fr.zalritia.core.connecteurs.esb2.bulk;

import com.opencsv.CSVReader;

import fr.zalritia.core.connecteurs.esb2.factory.catalogue.LMBCategorieFactory;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.SQLUtils;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public abstract class BulkFileProcessor {

    protected BulkMessageHolder bulkMessageHolder;
    protected BulkFile bulkFile;
    protected BulkParams bulkParams;
    protected CSVReader csvReader;
    protected boolean interrupted = false;
    protected boolean paused = false;
    protected BulkFileListener listener;
    private Timer timer;
    private static final int INTERRUPTION_DURATION = 10;

    BulkFileProcessor(BulkMessageHolder bulkMessageHolder, BulkFile bulkFile, BulkParams bulkParams, BulkFileListener listener) {
        this.bulkMessageHolder = bulkMessageHolder;
        this.bulkFile = bulkFile;
        this.listener = listener;
        this.bulkParams = bulkParams;
    }


    /**
     * A method outside these three reports onFail to the listener and returns null, so callers
     * must check for null.
     */
    public static BulkFileProcessor get(BulkMessageHolder bulkMessageHolder, BulkFile bulkFile, BulkParams bulkParams, BulkFileListener listener){
        switch (bulkFile.method){

            case INSERT_OR_IGNORE :
            case INSERT_OR_REPLACE :
                return new InsertProcessor(bulkMessageHolder,bulkFile, bulkParams, listener);
            case DELETE :
                return new DeleteProcessor(bulkMessageHolder, bulkFile, bulkParams, listener);
        }
        listener.onFail();
        return null;
    }

    /**
     * Turning fast on during an interruption cancels the pending 10-second timer and resumes
     * immediately instead of waiting.
     */
    public void setFast(boolean fast){
        bulkParams.setFast(fast);
        if(fast && interrupted){
            if(timer != null) {
                timer.cancel();
                restartAfetrInterruption();
            }
        }
    }

    public void start(){
        prepare();
    }

    abstract void prepare();
    abstract void fileReading();
    abstract void end();

    /**
     * Closes the reader quietly so a failed file doesn't keep it open; the listener is told before
     * the error is logged.
     */
    void onFail(Exception e){
        try {
            if (csvReader != null) {
                csvReader.close();
            }
        } catch (IOException ignored) {
        }
        listener.onFail();
        Log_Dev.synchro_bulk.w(getClass(),"onFail",e.getMessage());
        e.printStackTrace();
    }

    /**
     * Static, so one monitor is shared by every processor; it orders the interrupted/paused
     * handoff between the reading thread and the restart.
     */
    private static final Object lock = new Object();
    /**
     * Each call cancels any pending restart and schedules a new one, so repeated interruptions
     * push the restart to 10 seconds after the latest call. The reading loop sees the flag only at
     * its next pack boundary.
     */
    public void interruption(){
        interrupted = true;
        if (timer != null) {
            timer.cancel();
        } else {
            Log_Dev.synchro_bulk.i(getClass(), "interruption", "C'est une interuption !!!!!!!!!!!!");
        }
        final Timer newTimer = new Timer();
        timer = newTimer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                newTimer.cancel();
                BulkFileProcessor.this.restartAfetrInterruption();
            }
        }, INTERRUPTION_DURATION * 1000);
    }

    /**
     * Clears the flag; if the reading loop already stopped on it (paused), reading resumes on the
     * executor. If the loop hasn't reached a pack boundary yet, clearing the flag is enough and it
     * simply carries on.
     */
    private synchronized void restartAfetrInterruption() {
        synchronized (lock) {
            if (interrupted) {
                Log_Dev.synchro_bulk.i(getClass(), "interruption", "C'est ohohohho reprise !!!!!!!");
                interrupted = false;
                if (paused) {
                    paused = false;
                    BulkManager.doOnExecutor(new Runnable() {
                        @Override
                        public void run() {
                            BulkFileProcessor.this.fileReading();
                        }
                    });
                }
            }
        }
    }

    /**
     * Feeds rows to a BulkTableExecutor chosen for the target table and executes them pack by
     * pack; the counters are fields, so they survive a pause and resume.
     */
    private static class InsertProcessor extends BulkFileProcessor{
        String[] keys;
        String[] split;
        BulkTableExecutor bulkTableExecutor;
        int totalInsert = 0;
        int insert;
        int it = 0;

        InsertProcessor(BulkMessageHolder bulkMessageHolder, BulkFile file, BulkParams params, BulkFileListener listener) {
            super(bulkMessageHolder, file, params, listener);
        }

        @Override
        void prepare() {
            try{
                csvReader = new CSVReader(new FileReader(bulkFile.csvFile.getAbsolutePath()));
                bulkTableExecutor = BulkTableExecutor.getFromTable(bulkFile, bulkParams);
                // The first CSV row is the header and gives the column keys to the executor.
                keys = csvReader.readNext();
                bulkTableExecutor.initHeaderDatas(Arrays.asList(keys));
                fileReading();
            } catch (Exception e){
                onFail(e);
            }
        }

        @Override
        void fileReading() {
            try {
                while ((split = csvReader.readNext()) != null) {
                    // Index handling runs once, on the first data row, so a header-only file never
                    // touches the table's indexes and end skips preparationTableEnd.
                    if(!indexDeleted){
                        removeAndSaveIndex(bulkTableExecutor);
                        indexDeleted = true;
                    }
                    bulkTableExecutor.doRawJob(split);
                    it++;
                    // With packSize 500 and 1200 rows, for example, packs run at rows 500 and
                    // 1000, and end flushes the last 200.
                    if (it % bulkParams.packSize == 0) {
                        insert = bulkTableExecutor.executeJob();
                        totalInsert += insert;
                        listener.injectValues(insert);
                        synchronized (lock) {
                            if(interrupted) {
                                // csvReader stays open so that, after the restart, fileReading
                                // continues from the next row.
                                paused = true;
                                return;
                            }
                        }
                    }
                }
                csvReader.close();
                end();
            } catch (Exception e){
                onFail(e);
            }
        }

        private boolean indexDeleted = false;
        /**
         * Index commands already attached to the bulk file are handed to the executor without
         * calling preparationTableStart. Otherwise preparationTableStart returns the index list,
         * which is saved through bulkMessageHolder under the table name.
         */
        private void removeAndSaveIndex(BulkTableExecutor bulkTableExecutor){
            if(bulkTableExecutor.bulkFile.sqlRawIndex != null && !bulkTableExecutor.bulkFile.sqlRawIndex.isEmpty()) {
                Log_Dev.synchro_bulk.i(getClass(), "removeAndSaveIndex", "On set la liste des index depuis le bulk file");
                bulkTableExecutor.indexCmdCreateList = bulkFile.sqlRawIndex;
            } else {
                List<String> indexNames = bulkTableExecutor.preparationTableStart();
                bulkMessageHolder.saveRawIndex(bulkTableExecutor.bulkFile.table, indexNames);
            }
        }

        @Override
        void end() {
            // Flushes the rows left since the last pack, which may be none, and reports the sum of
            // all packs on success.
            insert = bulkTableExecutor.executeJob();
            totalInsert += insert;
            listener.injectValues(insert);
            if(indexDeleted){
                bulkTableExecutor.preparationTableEnd();
            }
            listener.onSuccess(totalInsert);
        }
    }

    /**
     * Collects the key column of each row and deletes pack by pack. For the articles table the
     * same ids are also deleted from each link table; for catalogue_categories the articles filed
     * in those categories are deleted too.
     */
    public static class DeleteProcessor extends BulkFileProcessor{
        String[] keys;
        int it = 0;
        int fieldIndex = 0;
        String primary;
        List<String> idToDelete = new ArrayList<>();
        List<String> tablesLiaisons;

        DeleteProcessor(BulkMessageHolder bulkMessageHolder, BulkFile file, BulkParams params, BulkFileListener listener) {
            super(bulkMessageHolder, file, params, listener);
        }

        @Override
        void prepare() {
            try{
                // matches takes a regex, which for this plain name means an exact match.
                tablesLiaisons = bulkFile.table.matches("articles") ? getArticlesLiaisonsTables() : new ArrayList<>();
                csvReader = new CSVReader(new FileReader(bulkFile.csvFile.getAbsolutePath()));
                keys = csvReader.readNext();
                // Any table other than catalogue_categories is keyed by id_article.
                switch (bulkFile.table){
                    case "catalogue_categories" :
                        this.primary = "id_catalogue_categorie";
                        break;
                    case "articles" :
                    default: this.primary = "id_article";
                }
                // If the header has no such column, fieldIndex stays 0 and the first column is
                // used.
                for(int i = 0 ; i < keys.length ; ++i){
                    if(StringUtils.equals(keys[i], primary)){
                        fieldIndex = i;
                        break;
                    }
                }
                fileReading();
            } catch (Exception e){
                onFail(e);
            }
        }

        @Override
        void fileReading() {
            try {
                while ((keys = csvReader.readNext()) != null) {
                    // A row too short to hold the key column adds no id but still counts toward
                    // the pack size.
                    if (keys.length > fieldIndex) {
                        String key = keys[fieldIndex];
                        idToDelete.add(key);
                    }
                    it++;
                    // A set changeMode flag forces an early flush and is consumed here.
                    if (it % bulkParams.packSize == 0 || bulkParams.changeMode) {
                        bulkParams.changeMode = false;
                        executeDelete(primary, idToDelete, tablesLiaisons);
                        // Order matters: articles_categories is not in the link list for this
                        // table, so its rows still exist when executeDeleteArticleFromCateg looks
                        // up the articles of these categories.
                        if (bulkFile.table.matches("catalogue_categories")) {
                            executeDeleteArticleFromCateg(idToDelete);
                        }
                        idToDelete = new ArrayList<>();
                        synchronized (lock) {
                            if (interrupted) {
                                paused = true;
                                return;
                            }
                        }
                    }
                }
                csvReader.close();
                end();
            } catch (Exception e){
                onFail(e);
            }
        }

        @Override
        void end() {
            executeDelete(primary, idToDelete, tablesLiaisons);
            if(bulkFile.table.matches("catalogue_categories")){
                executeDeleteArticleFromCateg(idToDelete);
            }
            // Reports the number of rows read, not the number of rows actually deleted.
            listener.onSuccess(it);
        }

        /**
         * Finds the articles through articles_categories before anything is removed; the link rows
         * are deleted last because the lookup needs them. When no article matches, nothing is
         * deleted.
         */
        private void executeDeleteArticleFromCateg(List<String> idCategs){
            String selectArticlesOfCategories = "SELECT a.id_article FROM articles as a  JOIN articles_categories as c ON c.id_article = a.id_article AND c.id_catalogue_categorie IN "+ SQLUtils.format(idCategs);
            List<Long> idArticles = QueryExecutor.rawSelectLongs(selectArticlesOfCategories);

            if(!idArticles.isEmpty()){
                // The list's toString gives "[3, 7]", which is turned into the SQL list "(3, 7)".
                String sArticles = idArticles.toString().replace("[", "(").replace("]", ")");
                Log_Dev.general.d(LMBCategorieFactory.class, "delete", "Suppression des articles "+sArticles+" suite à la suppression des catégories : "+SQLUtils.format(idCategs));
                DatabaseMaster.getInstance().execSQL("DELETE FROM articles WHERE id_article IN "+sArticles);
                DatabaseMaster.getInstance().execSQL("DELETE FROM articles_categories WHERE id_catalogue_categorie IN "+SQLUtils.format(idCategs));
            }
        }

        private void executeDelete(String primary, List<String> idToDelete, List<String> tablesLiaisons){
            // Table and key names are quoted as identifiers; link table names come from the fixed
            // list.
            String sql = "DELETE FROM "+quoteIdentifier(bulkFile.table)+" WHERE "+quoteIdentifier(primary)+ " in "+SQLUtils.format(idToDelete);
            DatabaseMaster.getInstance().execSQL(sql);
            for(String table_liaison : tablesLiaisons){
                String liaison_sql = "DELETE FROM "+table_liaison+" WHERE id_article in "+ SQLUtils.format(idToDelete);
                DatabaseMaster.getInstance().execSQL(liaison_sql);
            }
        }

        private static String quoteIdentifier(String name){
            // Wraps the name in double quotes and doubles any inner quote, e.g. ab"c becomes
            // "ab""c".
            return "\"" + name.replace("\"", "\"\"") + "\"";
        }

        /**
         * Thirteen tables, each cleared through its id_article column in executeDelete;
         * Arrays.asList gives a fixed-size list.
         */
        public static List<String> getArticlesLiaisonsTables(){
            String[] tables = new String[]{
                    "articles_categories",
                    "articles_caracs",
                    "articles_liaisons",
                    "stocks_articles",
                    "stocks_articles_sn",
                    "articles_tarifs",
                    "articles_tarifs_promo",
                    "articles_photos",
                    "articles_effets_associes",
                    "articles_compositions",
                    "articles_option_personnalisation_vente_caracs",
                    "articles_pieces",
                    "articles_codebarres_supp"
            };
            return Arrays.asList(tables);
        }
    }


    /**
     * injectValues receives the count of one executed pack, and onSuccess receives the final
     * total.
     */
    public static interface BulkFileListener {
        void injectValues(int totalInsert);
        void onSuccess(int totalInsert);
        void onFail();
        void onFatalFail();
    }
}
