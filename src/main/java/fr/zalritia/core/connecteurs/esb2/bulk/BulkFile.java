/*
 * Describes one CSV file of a bulk message, read from its JSON entry: the file name, target table,
 * expected row count and insert method. The local File and any saved index SQL are attached later
 * through the setters.
 */
package fr.zalritia.core.connecteurs.esb2.bulk;

import fr.zalritia.core.connecteurs.esb2.synchro_catalogue_new.ImportDataFromCSVProcess;
import fr.zalritia.core.utils.GetterUtil;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class BulkFile {
    static final String CSV_FILENAME = "csv_filename";
    static final String TABLE = "table";
    static final String METHOD = "method";
    public static final String NB_ELEMENT = "nbr_elements";

    public String fileName;
    public String table;
    public int nbElement;
    public File csvFile;
    public ImportDataFromCSVProcess.InsertMethod method;
    public List<String> sqlRawIndex;

    BulkFile(JSONObject jsonObject){
        fileName = GetterUtil.getString(jsonObject, CSV_FILENAME);
        table = GetterUtil.getString(jsonObject, TABLE);
        nbElement = GetterUtil.getInt(jsonObject, NB_ELEMENT);
        try {
            // An unknown method name leaves method null, which makes isOK return false.
            method = ImportDataFromCSVProcess.InsertMethod.valueOf(GetterUtil.getString(jsonObject, METHOD));
        } catch (IllegalArgumentException e){
            method = null;
        }
    }


    public void setSqlRawIndex(List<String> sqlRawIndex) {
        this.sqlRawIndex = sqlRawIndex;
    }

    public boolean isOK(){
        return method != null;
    }

    /**
     * The stored int is widened to long on return.
     */
    public long getNbElement() {
        return nbElement;
    }

    public void setCsvFile(File csvFile) {
        this.csvFile = csvFile;
    }
}
