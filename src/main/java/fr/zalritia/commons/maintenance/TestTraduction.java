/*
 * Exports translatable reference tables from a copy of the bundled asset database into files for
 * translators, and turns translated CSV files back into files ready to import. The constructor
 * records the active database, copies the asset database to traduction/baseDb.db and opens it as
 * baseDB, which all export queries read. generateFichiers goes through the sorted getTables list
 * and, for each table, writes an XML file of joined rows and starts an AsyncTask that writes a CSV
 * with two lines per row; it then writes one XLIFF file holding every table. integrerFichiers
 * reads the CSV files from the traduire folder and writes cleaned copies to the integrer folder.
 * getTables and getBaseDb are protected, so a subclass can change the table list and the asset
 * that is copied.
 */
package fr.zalritia.commons.maintenance;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Xml;
import android.widget.Toast;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlSerializer;

public class TestTraduction {

    private Context context;
    /**
     * The opened copy of the asset database, set by copyDataBase; it is null when the copy fails.
     * Exports read from this copy, never from the app's active database.
     */
    private SQLiteDatabase baseDB;
    private SQLiteDatabase currentDatabase;

    /**
     * Used as given in the XLIFF file name and target-language attribute, and upper-cased as the
     * first cell of the target lines in the CSV files.
     */
    private String targetLanguage;

    public TestTraduction(Context context, String targetLanguage) {
        currentDatabase = DatabaseMaster.getInstance().getDatabase();
        this.context = context;
        this.targetLanguage = targetLanguage;
        // The copy runs on the calling thread during construction, and it replaces any baseDb.db
        // left from an earlier run.
        baseDB = copyDataBase(context);
    }

    /**
     * The traduire folder is deleted first so that CSV files from an earlier run do not stay
     * behind. The CSV files are written by AsyncTasks, so the closing "Fini" toast can appear
     * before they are complete. Each task shows its own toast when it finishes.
     */
    public void generateFichiers(Context context){

        String csvFolderPath = AppFileStorage.getAppExternalFolderPath()+"/traduction/csv/traduire/";

        if(new File(csvFolderPath).exists()){
            FileUtils.removeFolderAndContent(csvFolderPath);
        }

        String[] lmTables = getTables();

        // Sorting puts the XML and CSV files in alphabetical order, and also the XLIFF groups,
        // because the LinkedHashMap keeps this insertion order.
        Arrays.sort(lmTables);

        LinkedHashMap<String, List<String>> fileFormatCsv = new LinkedHashMap<>();

        //CSV && XML
        for(String table : lmTables){
            String query = "SELECT * FROM " + table;
            // Each entry is one row, with its column values joined by ";" as built by rawSelect.
            List<String> tableData = rawSelect(query);
            fileFormatCsv.put(table, tableData);
            writeXml(table, tableData);
            writeCsv(table);
        }

        writeXliff(fileFormatCsv);

        Toast.makeText(context, "Fini", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns a fixed list of 15 table names. They are placed unquoted into SQL strings, so an
     * override must return plain, valid table names.
     */
    protected String[] getTables(){
        return new String[]{
                "articles_valorisation"
                , "devises", "civilites", "pays", "pays_etats", "liaison_types", "annuaire_formes_juridiques"
                , "tarifs", "livraison_modes", "articles", "catalogue_liaisons_types", "ventes_codes_remises"
                , "taxes_articles", "taxes", "params_ventes_taxes"};
    }

    /**
     * Makes sure the traduire folder and the file exist, then hands the file to a
     * CSVFromDbGenerator that runs on an AsyncTask. When that task finishes, its callback shows a
     * per-table toast using the application context.
     */
    private void writeCsv(String table){

        String pathFolder = AppFileStorage.getAppExternalFolderPath()+"/traduction/csv/traduire/";

        if(!new File(pathFolder).exists()){
            new File(pathFolder).mkdirs();
        }

        File itemFile = new File(pathFolder, table+".csv");
        try {
            itemFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        itemFile.setWritable(true);
        CSVFromDbGenerator CSVFromDbGenerator = new CSVFromDbGenerator(itemFile, table, ()-> {
            Toast.makeText(CommonsCore.getContext(), "CSV "+table+" OK", Toast.LENGTH_SHORT).show();
        });
        CSVFromDbGenerator.execute();

    }

    /**
     * A non-static inner class, so the task reads baseDB and targetLanguage from the
     * TestTraduction instance that created it.
     */
    public class CSVFromDbGenerator extends AsyncTask<Void, Void, String> {

        private String separator = ",";
        private File csvFile;
        private String tableName;
        private Runnable runnable;

        public CSVFromDbGenerator(File file, String table, Runnable runnable) {
            this.csvFile = file;
            this.tableName = table;
            this.runnable = runnable;
            FileUtils.createFile(file.getPath(), true);
        }

        @Override
        protected String doInBackground(Void... voids) {

            StringBuilder csv = new StringBuilder();

            //Recup Columns.
            String pragmaQuery = "pragma table_info(" + tableName + ")";
            List<HashMap<String, Object>> columnsMap = QueryExecutor.rawSelect(baseDB, pragmaQuery);
            List<String> columns = new ArrayList<>();
            for(HashMap<String, Object> m:columnsMap) {
                String columnName = m.get("name").toString();
                columns.add(columnName);
            }

            //Ajout des Headers
            String headers = StringUtils.join(columns, separator);
            // The header line starts with a separator so the column names line up after the
            // language cell that opens every data line. For columns id and libelle, the header is
            // ",id,libelle".
            FileUtils.putContent(csvFile, separator+headers+"\n", true);

            //Selection DATA
            String query = "SELECT * FROM " + tableName + " LIMIT 0, 1000";
            List<HashMap<String, Object>> regDispo = QueryExecutor.rawSelect(baseDB, query);

            int counter =0;
            // Rows are read in pages of 1000, stopping at the first empty page or after 10 pages,
            // so at most 10000 rows are written. With 2500 rows, the pages at offsets 0, 1000 and
            // 2000 are written, and the read at offset 3000 comes back empty and ends the loop.
            while (regDispo.size() > 0 && counter < 10){
                dumpTableIntoCSV(columns, regDispo);
                counter++;
                query = "SELECT * FROM " + tableName + " LIMIT "+counter * 1000+", 1000";
                regDispo = QueryExecutor.rawSelect(baseDB, query);
            }

            return csv.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            // Called on the UI thread once the rows have been written.
            runnable.run();
        }

        /**
         * Each row adds two lines to the file. The source line is "FR" followed by the values in
         * column order. The target line is the upper-cased language followed by empty cells, one
         * cell per column. With columns id and libelle, a row (1, "L'Euro") and language "en"
         * gives FR,1,"L\'Euro" and then EN,,
         */
        private String dumpTableIntoCSV(List<String> columns, List<HashMap<String, Object>> registresDispo){
            String toFile = "";
            try {

                if(registresDispo.size() > 0){

                    for(HashMap<String, Object> map:registresDispo){
                        // The text is reset for each row, and each row is appended to the file on
                        // its own.
                        toFile = "FR"+separator;

                        boolean commaRequired = false;
                        for(String columnName:columns){
                            if(commaRequired){
                                toFile += separator;
                            } else {
                                commaRequired = true;
                            }

                            Object obj = map.get(columnName);

                            // A null value becomes an empty cell, so the separators still line up
                            // with the header.
                            if(obj == null){
                                toFile += "";
                            } else {
                                if(obj instanceof String){
                                    // Strings are put in double quotes, and each apostrophe
                                    // becomes a backslash followed by the apostrophe. The Java
                                    // replacement string needs four backslashes to produce one.
                                    // integrerFichiers reverses this.
                                    obj = "\""+obj.toString().replaceAll("'", "\\\\'")+"\"";
                                }
                                toFile += obj.toString();
                            }
                        }
                        toFile += "\n";
                        toFile += targetLanguage.toUpperCase() + separator;
                        for(int i = 0 ; i < columns.size() - 1 ; i++){
                            toFile += separator;
                        }

                        toFile += "\n";
                        FileUtils.putContent(csvFile, toFile, true);
                    }
                }

            } catch(Exception e){ }

            return toFile;
        }


    }

    /**
     * Writes one XLIFF 1.2 file named fr-<language>.xlf, with French as the source language. Each
     * table becomes a group with resname set to the table name. Each row becomes a trans-unit
     * holding the joined row as its source and an empty target. mkdir creates only the last folder
     * level; the traduction folder above it is created by copyDataBase in the constructor.
     */
    private void writeXliff(Map<String, List<String>> fileFormatCsv){

        String xmlFolderPath = AppFileStorage.getAppExternalFolderPath()+"/traduction/xlf/";

        if(!new File(xmlFolderPath).exists()){
            new File(xmlFolderPath).mkdir();
        }

        File file = new File(xmlFolderPath, "fr-"+targetLanguage+".xlf");
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        file.setWritable(true);

        try {
            OutputStream os = null;

            os = new FileOutputStream(file);

            XmlSerializer serializer = Xml.newSerializer();

            try {
                serializer.setOutput(os, "UTF-8");
                serializer.startDocument("UTF-8", true);

                serializer.startTag("", "xliff").attribute("", "xmlns", "urn:oasis:names:tc:xliff:document:1.2").attribute("", "version", "1.2");
                serializer.startTag("", "file").attribute("", "datatype", "plaintext").attribute("", "original", "self").attribute("", "source-language", "fr").attribute("", "target-language", targetLanguage);
                serializer.startTag("", "body");

                int i = 1;
                for(Map.Entry<String, List<String>> entree : fileFormatCsv.entrySet()){
                    String table = entree.getKey();

                    serializer.startTag("", "group").attribute("", "resname", table);

                    List<String> data = entree.getValue();
                    // The counter restarts for each table, so ids run devises_1, devises_2 and so
                    // on, then pays_1, and are unique only together with the table prefix.
                    i = 1;
                    for(String chain : data){
                        serializer.startTag("", "trans-unit").attribute("", "id", table+"_"+i);
                        serializer.startTag("", "source").text(chain).endTag("", "source");
                        serializer.startTag("", "target").endTag("", "target");
                        serializer.endTag("", "trans-unit");
                        i++;
                    }

                    serializer.endTag("", "group");
                }

                serializer.endTag("", "body");
                serializer.endTag("", "file");
                serializer.endTag("", "xliff");

                // The serializer is flushed so its buffered output reaches the file stream before
                // the stream is closed.
                serializer.endDocument();
                // write xml data into the FileOutputStream
                serializer.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Closed outside the inner try, so the stream is still closed when serialization
            // throws.
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes one file per table: a root element with one str element per row, whose key attribute
     * is table_n (counting from 1) and whose text is the joined row.
     */
    private void writeXml(String table, List<String> chaines){
        String xmlFolderPath = AppFileStorage.getAppExternalFolderPath()+"/traduction/xml/";

        if(!new File(xmlFolderPath).exists()){
            new File(xmlFolderPath).mkdir();
        }

        File file = new File(xmlFolderPath, table+".xml");
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        file.setWritable(true);

        try {
            OutputStream os = null;

            os = new FileOutputStream(file);

            XmlSerializer serializer = Xml.newSerializer();

            try {
                serializer.setOutput(os, "UTF-8");
                serializer.startDocument("UTF-8", true);

                serializer.startTag("", "root");
                int i = 1;
                for(String chaine : chaines){
                    serializer.startTag("","str");
                    serializer.attribute("", "key", table+"_"+i);
                    serializer.text(chaine);
                    serializer.endTag("","str");
                    i++;
                }

                serializer.endTag("", "root");

                serializer.endDocument();
                // write xml data into the FileOutputStream
                serializer.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes and recreates the integrer folder, then rewrites each file from the traduire folder
     * under the same name, keeping only the source lines. A file that fails to read or write is
     * reported, and the loop moves on to the next file.
     */
    public void integrerFichiers(){

        String cheminAIntegrer = AppFileStorage.getAppExternalFolderPath()+"/traduction/csv/traduire/";
        String cheminIntegre = AppFileStorage.getAppExternalFolderPath()+"/traduction/csv/integrer/";

        File integreFolder = new File(cheminIntegre);

        if(integreFolder.exists()){
            FileUtils.removeFolderAndContent(integreFolder.getAbsolutePath());
        }
        integreFolder.mkdirs();

        List<File> aIntegrer = new ArrayList<>(Arrays.asList(new File(cheminAIntegrer).listFiles()));

        for(File file : aIntegrer){
            BufferedReader reader = null;
            String ligne = "";
            try {
                reader = new BufferedReader(new FileReader(file));

                StringBuffer csvTraduit = new StringBuffer();

                while((ligne = reader.readLine()) != null){
                    // Lines starting with the upper-cased targetLanguage code are dropped. Every other
                    // line loses its first cell and gets back the apostrophes that writeCsv escaped:
                    // "FR,1,\"L\\'Euro\"" becomes "1,\"L'Euro\"". A line with no comma is kept whole,
                    // since indexOf gives -1.
                    if(!ligne.startsWith(targetLanguage.toUpperCase() + ",")){
                        csvTraduit.append(ligne.substring(ligne.indexOf(",") + 1).replace("\\'", "'"));
                        csvTraduit.append('\n');
                    }
                }

                reader.close();

                File integreFile = new File(integreFolder, file.getName());
                if(!integreFile.exists()){
                    integreFile.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(integreFile);

                // getBytes with no argument encodes the text with the platform's default charset.
                fos.write(csvTraduit.toString().getBytes());

                fos.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty list for a blank query, a null cursor or zero rows. Otherwise it returns
     * one string per row, with each value read by getString and joined by ";". StringUtils.join
     * writes null elements as empty strings, so a row (1, NULL, "Euro") becomes "1;;Euro".
     */
    private List<String> rawSelect(String query){

        if(StringUtils.isBlank(query)){
            return new ArrayList<>(0);
        }

        Log_Dev.sql.d(QueryExecutor.class, "rawSelect", query);
        Cursor c = DatabaseMaster.getInstance().rawQuery(baseDB, query);

        if(c == null){
            Log_Dev.sql.d(QueryExecutor.class, "rawSelect", "Executed query (result NULL) : " + query);
            return new ArrayList<>(0);
        }

        int nbRegistres = c.getCount();
        Log_Dev.sql.d(QueryExecutor.class, "rawSelect", "Executed query ("+nbRegistres+" result(s)) : " + query);

        if(nbRegistres == 0){
            c.close();
            return new ArrayList<>(0);
        }

        List<String> table = new ArrayList<>(nbRegistres);

        c.getColumnNames();

        int nbColumn = c.getColumnCount();

        while (c.moveToNext()){
            List<String> valeursLigne = new ArrayList<>(nbColumn);
            for(int i = 0 ; i < nbColumn ; i++){
                valeursLigne.add(c.getString(i));
            }
            table.add(StringUtils.join(valeursLigne, ";"));
        }

        c.close();

        return table;
    }

    /**
     * Deletes any existing baseDb.db, copies the asset named by getBaseDb into it in 1024-byte
     * chunks, then opens the copy. The read loop ends when read returns -1 at the end of the
     * stream. Any exception is printed and the method returns null, which leaves baseDB null.
     */
    private SQLiteDatabase copyDataBase(Context context) {
        File outFileName = null;
        OutputStream myOutput = null;
        int length;

        String pathFolder = AppFileStorage.getAppExternalFolderPath()+"/traduction/";

        if(!new File(pathFolder).exists()){
            new File(pathFolder).mkdir();
        }


        try {
            outFileName = new File(pathFolder, "baseDb.db");

            if (outFileName.exists()) {
                outFileName.delete();
            }

            outFileName.createNewFile();
            outFileName.setWritable(true);
            Log_Dev.start.i(LMBDatabase.class, "copyDataBase", "copie de base.db " + outFileName.canWrite());

            //Open your local db as the input stream
            InputStream myInput = context.getAssets().open(getBaseDb());
            // Open the empty db as the output stream
            myOutput = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

            // On ouvre la nouvelle base :
            Log_Dev.start.i(LMBDatabase.class, "copyDataBase", "Try to open db");

            return SQLiteDatabase.openOrCreateDatabase(outFileName, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * The path is relative to the app's assets folder and is passed to AssetManager.open, so an
     * override must name an asset that is packaged with the app.
     */
    protected String getBaseDb(){
        return "database/base_rcv5.db";
    }




}
