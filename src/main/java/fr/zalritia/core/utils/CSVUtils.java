/*
 * Exports a database table to a CSV file. Column names come from the table schema and form a
 * header line. Rows are then read in pages of 1000 and written one line per row.
 */
package fr.zalritia.core.utils;

import fr.zalritia.core.database.QueryExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CSVUtils {
    public static void tableContentToCSVFile(File fOut, String table) {
        FileUtils.createFile(fOut.getPath(), true);
        String dbValues= "SELECT * FROM "+table+" LIMIT 0, 1000";
        String schema = "pragma table_info("+table+")";
        List<String> columns = new ArrayList<String>();
        String column;
        // The name field of each schema row is a column name, in table order. That order fixes the
        // field order of every data line.
        List<HashMap<String, Object>> rawSelect = QueryExecutor.rawSelect(schema);
        for (HashMap map : rawSelect){
            column = map.get("name").toString();
            columns.add(column);
        }
        column = StringUtils.join(columns, ";");
        column += "\n";
        FileUtils.putContent(fOut, column , true);
        int iter=0;
        // Lecture par pages de 1000 lignes
        List<HashMap<String, Object>> values = QueryExecutor.rawSelect(dbValues);
        while (values.size()>0){
            dumpTableIntoCSV(fOut, columns, values);
            iter++;
            // The offset grows by 1000 per page, so iter 1 reads rows 1000 to 1999. The loop ends
            // on the first empty page.
            values = QueryExecutor.rawSelect("SELECT * FROM "+table+" LIMIT "+1000*iter+", 1000");
        }
    }

    private static String dumpTableIntoCSV(File fOut, List<String> columns, List<HashMap<String, Object>> values){
        String content="", val;
        try {
            if(values.size() <= 0) {
                return "";
            }
            for (HashMap<String, Object> map : values) {
                val = "";
                int count =0;
                for (String name : columns) {
                    // Fields are separated by "; ", with no separator before the first column.
                    if(count != 0) val += "; ";
                    else count++;

                    Object v = map.get(name);
                    if(v == null) {
                        val += "NULL";
                        continue;
                    }
                    // Strings are wrapped in single quotes with inner quotes doubled, so O'Neil
                    // becomes 'O''Neil'. Other values use toString.
                    if(v instanceof String) v = "'"+v.toString().replace("'", "''")+"'";
                    val += v.toString();
                }
                content = val + "\n";
                FileUtils.putContent(fOut, content, true);
            }
        }
        catch (Exception e){
            // Les lignes déjà écrites sont conservées
        }

        // Returns the last line written, or an empty string if nothing was written.
        return content;
    }
}
