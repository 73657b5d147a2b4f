/*
 * Loads the rows of one bulk file into one SQLite table by collecting escaped value tuples and
 * flushing them as multi-row statements. A caller gets the executor from getFromTable and calls
 * initHeaderDatas with the column names. It then calls preparationTableStart to drop non-unique
 * indexes, doRawJob for each row and executeJob for each batch. Finally, preparationTableEnd
 * recreates the dropped indexes from their saved SQL. Outside initial loads, the liaison
 * subclasses delete the existing rows of every incoming parent id just before inserting, so each
 * batch replaces those parents' rows.
 */
package fr.zalritia.core.connecteurs.esb2.bulk;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.factory.animation_marketing.AnimationMarketingFactory;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class BulkTableExecutor {
    private String headerQuery;
    /**
     * total counts the rows flushed across all executeJob calls, index counts the executeJob calls
     * that sent rows, and nb is total at the last progress log.
     */
    int total = 0, index = 0, nb;
    /**
     * Start of the current timing window: set on the first flush and restarted after each log.
     */
    long time = -1;
    private int nbColumn;
    private List<String> valuesToInsert;
    /**
     * CREATE statements of the indexes dropped by preparationTableStart; stays null until that
     * method runs, so preparationTableEnd must come after it.
     */
    public List<String> indexCmdCreateList;
    protected BulkFile bulkFile;
    protected BulkParams bulkParams;

    public BulkTableExecutor(BulkFile bulkFile, BulkParams bulkParams) {
        this.bulkFile = bulkFile;
        this.bulkParams = bulkParams;
    }


    /**
     * Must run before doRawJob, because it sets the column count that rows are checked against and
     * starts an empty row list. It builds a header such as ` <verb> INTO `stocks` (`a`, `b`)
     * VALUES `, where the verb text comes from bulkFile.method.
     */
    public void initHeaderDatas(List<String> columns) {
        List<String> quotedColumns = new ArrayList<>();
        for (String column : columns) {
            quotedColumns.add(quoteIdentifier(column));
        }
        String sqlColomnHeader = "(" + StringUtils.join(quotedColumns, ", ") + ")";
        headerQuery = " "+bulkFile.method.getText()+" INTO " + quoteIdentifier(bulkFile.table) + " " + sqlColomnHeader + " VALUES ";
        nbColumn = columns.size();
        valuesToInsert = new ArrayList<>();
    }

    public List<String> preparationTableStart() {
        List<String> indexCmdDestroyList;
        // Only non-unique indexes are selected, so unique constraints still apply while the rows
        // are loaded.
        indexCmdDestroyList = QueryExecutor.rawSelectValues("SELECT name FROM sqlite_master WHERE type == 'index' AND tbl_name == " + DatabaseUtils.sqlEscapeString(bulkFile.table) + " AND sql NOT LIKE '%UNIQUE%'");
        if("articles_caracs".equals(bulkFile.table) ){
            // indexes on the liaison field are kept
            BulkArticleLiaisons articleLiaisons = (BulkArticleLiaisons) this;
            // Removal happens in a second loop, because removing from the list while iterating it
            // would throw ConcurrentModificationException.
            List<String> toRemove = new ArrayList<>();
            for (String index : indexCmdDestroyList) {
                if (index.contains(articleLiaisons.getFieldName())) {
                    toRemove.add(index);
                }
            }
            for (String name : toRemove) {
                indexCmdDestroyList.remove(name);
            }
        }
        // The CREATE SQL is read before dropping, since a dropped index no longer appears in
        // sqlite_master.
        indexCmdCreateList = QueryExecutor.rawSelectValues("SELECT sql FROM sqlite_master WHERE name IN " + SQLUtils.formatString(indexCmdDestroyList));
        for (String indexName : indexCmdDestroyList) {
            DatabaseMaster.getInstance().execSQL("DROP INDEX " + quoteIdentifier(indexName));
        }
        return indexCmdCreateList;
    }

    private static String quoteIdentifier(String name) {
        // Backtick-quotes the name and doubles any inner backtick, so a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Builds the list for DELETE ... IN, turning each value into a quoted literal, e.g. [3, 7]
     * gives ('3', '7').
     */
    private static String sqlValueList(List<String> values) {
        List<String> escaped = new ArrayList<>();
        for (String value : values) {
            escaped.add(DatabaseUtils.sqlEscapeString(value));
        }
        return "(" + StringUtils.join(escaped, ", ") + ")";
    }

    public void doRawJob(String[] datas) {
        // Delete bookkeeping runs before the length check, so a row with the wrong field count
        // still marks its parent id for deletion.
        if (!bulkParams.initial) {
            rawDeleteLiaisonsJob(datas);
        }

        // A row whose field count differs from the header is skipped without notice.
        if(datas.length != nbColumn) return;
        valuesToInsert.add("(" + getSqlRawPart(datas).toString() + ")");
    }

    /**
     * Every value, numbers included, is sent as a quoted string literal, and the column affinity
     * of SQLite decides how it is stored.
     */
    protected StringBuilder getSqlRawPart(String[] datas) {
        StringBuilder valuePart = new StringBuilder();
        for (int i = 0; i < datas.length; i++) {
            valuePart.append(DatabaseUtils.sqlEscapeString(datas[i]));
            if (i < datas.length - 1) {
                valuePart.append(", ");
            }
        }
        return valuePart;
    }


    /**
     * Returns the number of rows flushed. It returns 0 when nothing is pending, including when
     * initHeaderDatas has not run.
     */
    public int executeJob() {
        if (valuesToInsert == null || valuesToInsert.isEmpty()) return 0 ;

        int toRet = valuesToInsert.size();
        total += toRet;

        if(index == 0) time = System.currentTimeMillis();


        // inserts are sent in batches of 500 rows
        if(valuesToInsert.size() > 500){

            // Example: 1234 rows run the loop twice, for rows 0-499 and 500-999, leaving cpt at 2,
            // and the remainder statement sends rows 1000-1233. With exactly 1000 rows no
            // remainder is sent, and exactly 500 rows take the else branch as one statement.
            int nbRest = valuesToInsert.size();
            int cpt = 0;
            while(nbRest >= 500){
                List<String> subList = valuesToInsert.subList(cpt * 500, (cpt * 500) + 500);
                String cmd = headerQuery + StringUtils.join(subList, ", ");
                DatabaseMaster.getInstance().execSQL(cmd);
                nbRest -= 500;
                cpt++;
            }
            if(valuesToInsert.size() % 500 != 0){
                String cmd = headerQuery + StringUtils.join(valuesToInsert.subList(cpt * 500, valuesToInsert.size()), ", ");
                DatabaseMaster.getInstance().execSQL(cmd);
            }
        }
        else {
            String cmd = headerQuery + StringUtils.join(valuesToInsert, ", ");
            DatabaseMaster.getInstance().execSQL(cmd);
        }

        index++;

        // Every 10th flush logs the rows sent since the previous log (total - nb) and the elapsed
        // ms, then restarts the window.
        if(index%10 == 0)
        {
            time = System.currentTimeMillis() - time;
            Log_Dev.synchro_bulk.i(getClass(), "executeJob", (total-nb)+" insert en "+time+"ms / Elements: "+total+" / "+bulkFile.nbElement);
            time = System.currentTimeMillis();
            nb = total;
        }

        // If execSQL throws, this line is not reached and the rows stay queued, although total has
        // already grown.
        valuesToInsert = new ArrayList<>();
        return toRet;
    }

    /**
     * Binds each value as a string to the 1-based parameters, so datas[0] goes to ?1.
     */
    protected void loadRawSqLiteStatement(SQLiteStatement statement, String[] datas) {
        int i = 0;
        while (i < datas.length) {
            statement.bindString(i + 1, datas[i]);
            i++;
        }
    }

    public void preparationTableEnd() {
        // Runs each saved CREATE INDEX statement, and throws NullPointerException if
        // preparationTableStart never ran.
        for (String s : indexCmdCreateList) {
            DatabaseMaster.getInstance().execSQL(s);
        }
    }


    protected void rawDeleteLiaisonsJob(String[] datas) {}

    /**
     * Maps the table name to an executor; any unlisted table gets the plain executor, which has no
     * deletion step.
     */
    public static BulkTableExecutor getFromTable(BulkFile bulkFile, BulkParams params) {
        switch (bulkFile.table) {
            case "articles":
                return new BulkArticles(bulkFile, params);
            case "articles_liaisons":
            case "articles_categories":
            case "stocks_articles":
            case "articles_tarifs_promo":
            case "articles_codebarres_supp":
            case "articles_caracs":
            case "stocks_articles_sn":
            case "articles_effets_associes":
                return new BulkArticleLiaisons(bulkFile, params);
            case "clients_caracs":
                return new BulkClientCarac(bulkFile, params);
            case "vendeurs_logins":
            case "users_permissions":
                return new BulkUserLiaisons(bulkFile, params);
            case "animations_marketing":
                return new BulkAnimationMarketing(bulkFile, params);
            default:
                return new BulkTableExecutor(bulkFile, params);
        }
    }

    public static class BulkArticles extends BulkTableExecutor {


        /**
         * Positions of lib and lib_ascii in the header; they stay -1 when absent or when
         * SYNCHRO_LIB_ASCII is off.
         */
        int libIndexe=-1;
        int libAsciiIndexe=-1;

        public BulkArticles(BulkFile bulkFile, BulkParams params) {
            super(bulkFile, params);
            Log_Dev.synchro_bulk.i(getClass(), "constructeur", "Nouvelle instance");
        }



        @Override
        public void initHeaderDatas(List<String> columns) {
            super.initHeaderDatas(columns);
            if(RoverCashVariableInstance.SYNCHRO_LIB_ASCII.get())
            {
                for(int i=0; i<columns.size(); i++)
                {
                    if(StringUtils.equals(columns.get(i), "lib"))
                    {
                        libIndexe = i;
                    }

                    if(StringUtils.equals(columns.get(i), "lib_ascii"))
                    {
                        libAsciiIndexe = i;
                    }

                    // The scan stops early only when both columns are found above position 0; a
                    // column at position 0 just lets it run to the end with the same result.
                    if(libIndexe > 0 && libAsciiIndexe > 0)
                    {
                        break;
                    }
                }
            }
        }


        @Override
        protected StringBuilder getSqlRawPart(String[] datas) {
            if(RoverCashVariableInstance.SYNCHRO_LIB_ASCII.get())
            {
                StringBuilder valuePart = new StringBuilder();

                String lib="";

                for (int i = 0; i < datas.length; i++) {
                    if(libIndexe >= 0 && libIndexe < datas.length)
                    {
                        lib = datas[libIndexe];
                    }

                    if(i == libAsciiIndexe && !StringUtils.isBlank(lib))
                    {
                        valuePart.append(DatabaseUtils.sqlEscapeString(StringUtils.stripAccents(lib)));
                    }
                    else
                    {
                        valuePart.append(DatabaseUtils.sqlEscapeString(datas[i]));
                    }
                    if (i < datas.length - 1) {
                        valuePart.append(", ");
                    }
                }
                return valuePart;
            }
            else
            {
                return super.getSqlRawPart(datas);
            }
        }

    }

    private static class BulkArticleLiaisons extends BulkLiaisons {

        public BulkArticleLiaisons(BulkFile bulkFile, BulkParams params) {
            super(bulkFile, params, "id_article");
            Log_Dev.synchro_bulk.i(getClass(), "constructeur", "Nouvelle instance");
        }
    }

    private static class BulkAnimationMarketing extends BulkLiaisons {

        public BulkAnimationMarketing(BulkFile bulkFile, BulkParams params) {
            super(bulkFile, params, "id_am");
            Log_Dev.synchro_bulk.i(getClass(), "constructeur", "Nouvelle instance");
        }

        @Override
        protected void executeDeleteJob() {
            // Hands the collected ids to AnimationMarketingFactory.deleteAM in place of the direct
            // DELETE.
            AnimationMarketingFactory.deleteAM(toDelete);
        }

    }

    private static class BulkClientCarac extends BulkLiaisons {

        public BulkClientCarac(BulkFile bulkFile, BulkParams params) {
            super(bulkFile, params, "id_client");
            Log_Dev.synchro_bulk.i(getClass(), "constructeur", "Nouvelle instance");
        }
    }

    private static class BulkUserLiaisons extends BulkLiaisons {

        public BulkUserLiaisons(BulkFile bulkFile, BulkParams params) {
            super(bulkFile, params, "id_vendeur");
            Log_Dev.synchro_bulk.i(getClass(), "constructeur", "Nouvelle instance");
        }

    }


    /**
     * Gathers, for one liaison field, the parent ids seen in the current batch, so that executeJob
     * can delete their rows before inserting.
     */
    private abstract static class BulkLiaisons extends BulkTableExecutor {
        private String fieldName;
        protected List<String> toDelete;
        /**
         * Last id in the previous batch's delete list; -1 turns the skipping off.
         */
        private long lastIDpack = -1;
        /**
         * Stays 0 when the field is missing from the header, so column 0 is then read as the id.
         */
        private int fieldIndex;

        public BulkLiaisons(BulkFile bulkFile, BulkParams params, String liaisonsName) {
            super(bulkFile, params);
            this.fieldName = liaisonsName;
        }


        @Override
        public void initHeaderDatas(List<String> columns) {
            super.initHeaderDatas(columns);
            for (int i = 0; i < columns.size(); i++) {
                if (StringUtils.equals(columns.get(i), fieldName)) {
                    fieldIndex = i;
                    break;
                }
            }
            toDelete = new ArrayList<>();
        }

        @Override
        protected void rawDeleteLiaisonsJob(String[] datas) {
            if (datas.length > fieldIndex) {
                String stringID = datas[fieldIndex];
                // A parent whose rows straddle a batch boundary was already deleted before the
                // previous insert, and deleting it again would wipe the rows that batch inserted.
                // Example: the previous batch ended with id 42, so leading rows with 42 are
                // skipped. The first row with 43 is added and resets lastIDpack to -1.
                if(lastIDpack >= 0 && GetterUtil.getLong(stringID) == lastIDpack)
                    return;

                // Each row adds its id, so one parent can appear several times in the IN list.
                toDelete.add(stringID);

                lastIDpack = -1;
            }
        }

        @Override
        public int executeJob() {
            // The delete must run before super.executeJob, or the rows just inserted would be
            // removed.
            if (!bulkParams.initial) {
                executeDeleteJob();
            }


            // Remembers the last id of this batch so that rawDeleteLiaisonsJob can skip it at the
            // start of the next batch.
            if(!toDelete.isEmpty())
                lastIDpack = GetterUtil.getLong(toDelete.get(toDelete.size()-1));


            toDelete = new ArrayList<>();


            int toRet = super.executeJob();

            return toRet;
        }

        /**
         * Removes every existing row of the table for the collected ids. For example, ids [5, 5,
         * 9] give DELETE FROM `t` WHERE `id_client` in ('5', '5', '9'). It also runs when the list
         * is empty.
         */
        protected void executeDeleteJob() {
            String cmd = "DELETE FROM " + quoteIdentifier(bulkFile.table) + " WHERE " + quoteIdentifier(fieldName) + " in " + sqlValueList(toDelete);
            DatabaseMaster.getInstance().execSQL(cmd);
        }

        public String getFieldName() {
            return fieldName;
        }
    }
}
