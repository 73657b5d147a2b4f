/*
 * Dumps a list of tables as SQL text in the background and passes the result to a listener. For
 * each table, doInBackground checks that it has rows, reports its name and appends one INSERT
 * statement built by dumpTable. Empty tables are skipped and lower the progress total. Each column
 * name comes from the table's schema, and every row becomes one values tuple. The joined text goes
 * to the listener's onResult.
 */
package fr.zalritia.core.database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LMBDumpDB extends AsyncTask<Void, Void, String> {

    /**
     * Replaced by the constructor's list, which is then iterated as given.
     */
    private List<String> tables = new ArrayList<>();

    /**
     * A table named here gets INSERT OR REPLACE in its statement, so an existing row with the same
     * key is overwritten; any other table gets INSERT OR IGNORE.
     */
    private List<String> replacedTables = new ArrayList<>(Arrays.asList(
            "licences_fonctionnalites" // Petite subtilité qui permet de remplacer plutôt que d'ignorer
            ));
    private List<String> disabledTables = new ArrayList<>(Arrays.asList("android_metadata",
            "esb_reception_queue",
            "esb_emission_queue",
            "pays",
            "pays_etats",
            "villes",
            "taxes",
            "livraison_modes",
            "liaison_types",
            "devises",
            "civilites",
            "catalogue_liaisons_types",
            "articles_valorisation",
            "annuaire_formes_juridiques",
            "taxes_articles",
            "sqlite_sequence",
            "params_ventes_taxes",
            "code_barre_index"));

    /**
     * Starts at the number of tables and drops by one for each empty table, so progress can still
     * reach it at the end.
     */
    private int progressMax;
    private int progress;
    private DumpDBListener listener;

    /**
     * onProgress and dumpingTable are called from the background thread; onResult is called from
     * onPostExecute, on the thread AsyncTask uses for completion.
     */
    public interface DumpDBListener{
        void onProgress(int progress, int progressMax);
        void onResult(String result);
        void dumpingTable(String tableName);
    }

    public LMBDumpDB(List<String> tablesToDump, DumpDBListener listener){
        this.listener = listener;
        this.tables = tablesToDump;
        progressMax = tables.size();
    }

    @Override
    protected String  doInBackground(Void... params) {
        StringBuilder datas = new StringBuilder();
        for(String table : tables){
            // Selects the whole table only to test whether it is empty; dumpTable runs the same
            // select again. Example: five tables, one of them empty, ends with progress and
            // progressMax both at 4.
            if(QueryExecutor.rawSelect("SELECT * FROM "+table).size() > 0) {
                listener.dumpingTable(table);
                datas.append(dumpTable(table));
                listener.onProgress(++progress, progressMax);
            }else{
                progressMax--;
            }
        }
        return datas.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result);
    }

    /**
     * Returns one INSERT statement covering every row of the table, or an empty string if the
     * table has no rows.
     */
    private String dumpTable(String table){
        String dump = "";
        try {
            List<HashMap<String, Object>> tableRows = QueryExecutor.rawSelect("SELECT * FROM " + table);
            if (tableRows.size() > 0) {
                List<String> colsNames = new ArrayList<>();
                // Column order comes from the schema, so each values tuple follows the same order
                // as the column list.
                for(HashMap<String, Object> colInfos : QueryExecutor.rawSelect("pragma table_info("+table+")")){
                    colsNames.add(colInfos.get("name").toString());
                }
                // For columns a and b this gives (`a`, `b`).
                String columns = "(`"+StringUtils.join(colsNames, "`, `")+"`)";
                dump += "INSERT OR ";
                dump += replacedTables.contains(table) ? "REPLACE" : "IGNORE";
                dump += " INTO `" + table + "` ";
                dump += columns+" VALUES \n";
                int i = 0;
                boolean notFirstLine = false;
                int total = tableRows.size();
                for(HashMap<String, Object> row : tableRows){
                    i++;
                    listener.dumpingTable(table+" "+i+"/"+total);
                    // Puts ",\n" before every tuple except the first.
                    if(notFirstLine) dump += ",\n";
                    else notFirstLine = true;
                    dump += "(";

                    boolean notFirstCol = false;
                    for(String col : colsNames){
                        if(notFirstCol) dump += ", ";
                        else notFirstCol = true;

                        Object data = row.get(col);
                        if(data == null) dump += "NULL";
                        else {
                            if(data instanceof String){
                                // Strings are quoted, with embedded single quotes doubled: O'Neil
                                // becomes 'O''Neil'. Non-string values are written with toString.
                                data = "'"+data.toString().replaceAll("'","''")+"'";
                            }
                            dump += data.toString();
                        }
                    }
                    dump += ")";
                }
                dump += ";\n";
            }
        } catch (Exception e) {
            // En cas d'erreur, on renvoie ce qui a déjà été généré
        }
        return dump;
    }
}
