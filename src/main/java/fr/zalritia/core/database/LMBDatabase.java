/*
 * Creates, migrates, fills, clears and exports SQLite databases, with one file per profile named
 * after its dbid. createNewEntreprise copies an asset database into the app's databases folder,
 * runs migrations and records a configuration row. For demo profiles it also purges some tables
 * and replays a demo SQL script, and it registers the profile last. Exports read through
 * QueryExecutor and write a table either to a semicolon-separated file or to a JSON array, with
 * rows joined from other tables attached. A lazily built singleton lives in a static field, and
 * killInstance resets it.
 */
package fr.zalritia.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.config.manager.RoverCashProfiles;
import fr.zalritia.core.demoManager.DemoConfigManager;
import fr.zalritia.core.demoManager.DemoSystem;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.core.utils.SQLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBDatabase {

    //region Attributes

    private static String BASE_DB_PATH = "database/base.db";
    /**
     * Writes the static path, so the change applies to every later copyDataBase call and not just
     * to this instance. It only takes effect for databases created afterwards.
     */
    public void setBaseDbPath(String baseDbPath) {
        BASE_DB_PATH = baseDbPath;
    }

    private static LMBDatabase SGBD = null;
    /**
     * Tables emptied in a demo copy before the demo script runs, so the script's rows replace
     * those copied from the asset database.
     */
    private static final String[] tablesToPurge = {
        "tarifs", "catalogue_categories", "caracs", "ventes_codes_remises"
    };

    //endregion

    //region Getter/setter
    public static LMBDatabase getInstance() {
        // Built on first call; after killInstance the next call builds a new one.
        if(SGBD == null){
            SGBD = new LMBDatabase();
        }
        return SGBD;
    }
    //endregion

    //region CreateNew()
	public static void createNewEntreprise(Context context, final RoverCashProfile newProfile, GetResponse<SQLiteDatabase> onComplete) {
        // The database file name is the profile's dbid plus .db, and executeDemoSQLFile later
        // strips the extension to look the demo up by that ref.
        final String newDbPath = newProfile.getDbid()+".db";
        final SQLiteDatabase localSQLiteDatabase = copyDataBase(context, newDbPath);
        // When the copy fails, nothing is migrated or registered and only onFailed is called.
        if(localSQLiteDatabase == null) {
            onComplete.onFailed();
            return;
        }

        //Enfin, vérification des colonnes et leur cohérence pour cette version de l'application
        localSQLiteDatabase.beginTransaction();
        // manageUpdates returns the same object, so newDb is localSQLiteDatabase and the migration
        // runs inside the transaction begun above.
        SQLiteDatabase newDb = manageUpdates(localSQLiteDatabase);
        try {
            // If this insert throws, the error is printed and the transaction ends without being
            // marked successful, so changes made inside it roll back. The profile is still added
            // and onResponse is still called.
            newDb.execSQL("insert into entreprise_configurations ('configuration_key', 'configuration_value') values ( "+DatabaseUtils.sqlEscapeString("entreprise_update_level")+", '13')");
            newDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            newDb.endTransaction();
        }

        // Demo preparation runs after that transaction has ended, outside it.
        if(newProfile.isDemo()){
            prepareDemoInstallation(newDb, newDbPath);
        }

        // The profile is registered only once the database exists, so a failed copy leaves no
        // profile behind.
        RoverCashProfiles.addProfile(newProfile);
        onComplete.onResponse(newDb);
	}



    /**
     * Builds the path under the app's data directory in a databases folder, creating that folder
     * with a single-level mkdir when it is absent. createNewFile leaves an existing file in place,
     * and the FileOutputStream in copyDataBase then overwrites its contents.
     */
    public static File createNew(Context context, String newDbPath) throws IOException{
        String outFileName = context.getApplicationInfo().dataDir + "/databases/";

        if(!new File(outFileName).exists()){
            new File(outFileName).mkdir();
        }

        File fileDir = new File(outFileName);
        File configFile = new File(fileDir, newDbPath);
        configFile.createNewFile();
        configFile.setWritable(true);
        return configFile;
    }

    /**
     * Crée la nouvelle base en copiant la base.db présente dans les assets.
     */
    private static SQLiteDatabase copyDataBase(Context context, String newDbPath) {

        try {
            File configFile = createNew(context, newDbPath);
            configFile.createNewFile();
            configFile.setWritable(true);

            Log_Dev.start.i(LMBDatabase.class, "copyDataBase", "copie de base.db " + configFile.canWrite());

            // The asset path is read from the static BASE_DB_PATH at copy time, so setBaseDbPath
            // changes which template is used.
            InputStream myInput = context.getAssets().open(BASE_DB_PATH);
            OutputStream myOutput = new FileOutputStream(configFile);

            byte[] buffer = new byte[1024];
            int length;
            // Copies 1024 bytes at a time until read returns -1 at the end of the asset.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myOutput.close();
            myInput.close();

            //Ouverture de l'instance de l'objet DataBase 'localSQLiteDatabase'
            Log_Dev.start.i(LMBDatabase.class, "copyDataBase", "Try to open db");
            SQLiteDatabase localSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(configFile,  null);

            return localSQLiteDatabase;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //endregion

    //region Manage databases

    public static SQLiteDatabase manageUpdates(SQLiteDatabase db){
        // The migration itself is left to the injected manager; returning the same db lets callers
        // chain the call.
        CoreInjector.get().getDBMigrationManager().migrate(db);
        return db;
    }

    /**
     * Empties the purge tables, logging each delete count, and then replays the demo script. It
     * then stamps sales and drawer moves with the current time and makes every category active. An
     * IOException from the script is printed, and the stamping still runs.
     */
    private static void prepareDemoInstallation(SQLiteDatabase db, final String newDbPath) {
        //On vide les tables à ne pas reprendre depuis la base générique
        String logTag = "prepareDemoInstallation";
        for(String table : tablesToPurge){
            Log_Dev.general.i(LMBDatabase.class, logTag, "DELETE from "+table+" : "+db.delete(table, null, null));
        }

        try{
            executeDemoSQLFile(db, newDbPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // sqlEscapeString wraps the formatted time in quotes, so it can be spliced into the UPDATE
        // statements as an SQL string literal. The three updates have no WHERE clause, so every
        // row gets the same value, and they commit or roll back together.
        String stringNow = LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime());
        stringNow = DatabaseUtils.sqlEscapeString(stringNow);
        db.beginTransaction();
        try {
            db.execSQL("UPDATE ventes SET date_validation = "+stringNow+", date_saisie = "+stringNow);
            db.execSQL("UPDATE tiroir_caisses_moves SET date = "+stringNow);
            db.execSQL("UPDATE catalogue_categories SET actif = 1");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Finds the demo by the file name before its first dot, so abc.db gives abc, and reads that
     * demo's SQL file line by line. Each line is trimmed and joined to the next with a space until
     * the joined text ends with a semicolon. Each complete statement is then run as SQL unless it
     * starts with one of the markers handled below.
     */
    private static void executeDemoSQLFile(SQLiteDatabase db, final String newDbPath) throws IOException, SQLException {
        DemoSystem demoSystem = DemoSystem.getByRef(newDbPath.split("\\.")[0]);
        String sqlUrl = demoSystem.getSqlFile().getAbsolutePath();
        InputStream inputStream = new FileInputStream(sqlUrl);

        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder statement = new StringBuilder("");
            db.beginTransaction();
            while ((line = reader.readLine()) != null) {
                // Example: the lines "INSERT INTO t" and "VALUES (1);" become the single statement
                // "INSERT INTO t VALUES (1);".
                statement.append(line.trim());
                if (statement.toString().endsWith(";")) {
                    String command = statement.toString();
                    // The text after RCVARIABLES, minus its final semicolon, is JSON:
                    // RCVARIABLES{"a":1}; gives {"a":1}. It is checked by parsing and then saved
                    // as the demo's preferences file, and a parse or save failure is logged and
                    // skipped.
                    if(command.startsWith("RCVARIABLES")) {
                        final String complete = command.split("RCVARIABLES")[1];
                        final String props = complete.substring(0, complete.length() - 1);
                        try {
                            // validates the JSON before saving it
                            new JSONObject(props);
                            FileUtils.putContent(DemoConfigManager.getPrefsFilePath(demoSystem), props);
                        } catch (Exception e) {
                            Log_Dev.general.e(LMBDatabase.class, "executeDemoSQLFile", e);
                        }
                    } else if(command.startsWith("DBVERSION") && !command.startsWith("DBVERSIONAK")) {
                        String complete = command.split("DBVERSION")[1];
                        complete.substring(0, complete.length() - 1);
                        manageUpdates(db);
                    } else if(command.startsWith("DBVERSIONAK")) {
                        String complete = command.split("DBVERSIONAK")[1];
                        complete.substring(0, complete.length() - 1);
                        manageUpdates(db);
                    } else {
                        // A failing statement is printed and skipped, and the rest of the script
                        // still runs in the same transaction.
                        try {
                            db.execSQL(command);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    statement = new StringBuilder("");
                } else {
                    statement.append(" ");
                }
            }
            // A final migration runs after the whole script. If it fails, the error is printed and
            // the transaction is still marked successful.
            try {
				manageUpdates(db);
            } catch (Exception e) {
                e.printStackTrace();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            reader.close();
            inputStream.close();
        } catch (IOException e) {
            Log_Dev.sql.e(LMBDatabase.class, "executeDemoSQLFile", e.getMessage());
        }
    }


    /**
     * Opens the profile's database and drops every table except android_metadata and
     * sqlite_sequence, logging any drop that fails. It then deletes the database by its path.
     * fatalFail does nothing, so if opening fails the database is left as it was and the caller
     * gets no signal.
     */
    public void clear(final Context context, final RoverCashProfile profile) {
        OpenDatabaseProcess.simpleOpen(context, profile, new OpenDatabaseProcess.OpenDatabaseListener() {
            @Override
            public void onDatabaseReady(SQLiteDatabase db) {
                Log_Dev.general.i(LMBDatabase.class, "clear#onDatabaseReady", "Clearing all data in the SQLiteDatabase "+profile.toUniqueId());
                Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
                if (c.moveToFirst()){
                    while ( !c.isAfterLast() ){
                        String table = c.getString(c.getColumnIndex("name"));
                        if(!table.equals("android_metadata") && !table.equals("sqlite_sequence"))
                        	try {
								db.execSQL("DROP TABLE '" + table + "'");
							} catch(SQLException e){
								Log_Dev.edi.w(LMBDatabase.class, "clear.onDatabaseReady", e.getMessage());
								e.printStackTrace();
							}
                        c.moveToNext();
                    }
                }
                c.close();
                Log_Dev.general.i(LMBDatabase.class, "clear#onDatabaseReady", "SQLiteDatabase cleared");
                context.deleteDatabase(db.getPath());
            }

            @Override
            public void fatalFail() {
            }
        });
    }

	/**
	 * Clears the singleton so that getInstance creates a fresh object next time; nothing is closed
	 * here.
	 */
	public static void killInstance() {
		SGBD = null;
	}

    public static String exportToCSV(File file, String table, ExportListener exportListener) {
        List<HashMap<String, Object>> results = QueryExecutor.rawSelect("SELECT * FROM "+table);
        if(results.size() <= 0) return null;
        List<String> header = new ArrayList<>();
        List<HashMap<String, Object>> schemaResult = QueryExecutor.rawSelect("pragma table_info("+table+")");
        for(HashMap<String, Object> res : schemaResult){
            header.add(res.get("name").toString());
        }

        String headerText = "";
        for(String name : header){
            headerText += ""+SQLUtils.sqlEscapeString(name)+";";
        }
        FileUtils.putContent(file, headerText+System.getProperty("line.separator"));

        int i = 0;
        for(HashMap<String, Object> h : results){
            String line = "";
            for(String key : header){
                if(h.get(key) != null) line += h.get(key).toString();
                line += ";";
            }
            FileUtils.putContent(file, line+System.getProperty("line.separator"), true);
            i++;
            // Progress fires every 100 rows. For example, 250 rows give updates at 100 and 200 and
            // none for the final 50.
            if(i % 100 == 0 && exportListener != null) exportListener.onUpdate(i, results.size());
        }
        return "";
    }



    /**
     * Describes a lookup table joined into exportTableToJSON output. Rows of tableName are indexed
     * by keyJointure, and the value of the main table's column named key picks the matching row,
     * which is added under label.
     */
    public static class Jointure {
        String label;
        public String tableName;
        public String key;
        public String keyJointure;
        public HashMap<String, HashMap<String, Object>> entries;

        /**
         * Shared by all instances and replaced at the start of each exportTableToJSON call; get
         * reads from it, so the map must be filled first.
         */
        public static HashMap<String, Jointure> map;

        public static Jointure get(String key){
            return map.get(key);
        }

        public Jointure(String label, String tableName, String key, String keyJointure) {
            this.label = label;
            this.tableName = tableName;
            this.key = key;
            this.keyJointure = keyJointure;
        }

        public void initEntries() {
            // Loads the whole table through QueryExecutor, keyed by each row's keyJointure value.
            entries = QueryExecutor.rawSelectWithKey("SELECT * FROM "+ tableName, keyJointure);
        }

        /**
         * Builds a JSON object from the matching row's columns, storing each value as a string and
         * leaving out values that isNullValue treats as empty. Returns null when no row matches or
         * when every column was left out.
         */
        public JSONObject getValues(String value){
            if(entries.containsKey(value)) {
                JSONObject obj = new JSONObject();
                for(Map.Entry<String, Object> entry : entries.get(value).entrySet()){
                    String ckey = entry.getKey();
                    Object cVal = entry.getValue();
                    if(!isNullValue(cVal)) {
                        try {
                            obj.put(ckey, cVal.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if(obj.length() > 0){
                    return obj;
                }
            }
            return null;
        }
    }

    /**
     * The where text is appended after a space exactly as given, so it carries its own WHERE
     * keyword or is empty. Returns null when no row matches. Each row becomes an object of its
     * non-empty columns in schema order, and strings that look like JSON are parsed into objects
     * or arrays.
     */
    public static JSONArray exportTableToJSON(String table, String where, Jointure... jointures) {
        JSONArray array = new JSONArray();
        Jointure.map = new HashMap<>();
        for(Jointure j : jointures){
            j.initEntries();
            // A join whose table is empty is not registered, so its key column exports without a
            // nested object.
            if(j.entries != null && !j.entries.isEmpty()) Jointure.map.put(j.key, j);
        }
        List<HashMap<String, Object>> results = QueryExecutor.rawSelect("SELECT * FROM "+table +" " +where);
        if(results.size() <= 0) return null;
        List<String> header = new ArrayList<>();
        List<HashMap<String, Object>> schemaResult = QueryExecutor.rawSelect("pragma table_info("+table+")");
        for(HashMap<String, Object> res : schemaResult){
            header.add(res.get("name").toString());
        }

        for(HashMap<String, Object> h : results){
            JSONObject line = new JSONObject();
            for(String key : header){
                if(h.get(key) != null) {
                    try {
                        Object val = h.get(key);
                        if(!isNullValue(val)){
                            line.put(key, tryConvertToJSON(val));

                            // When a column has a registered join, the matching row goes in under
                            // the join's label, next to the raw value.
                            if (Jointure.map.containsKey(key)){
                                Jointure jointure = Jointure.get(key);
                                if (jointure != null){
                                    JSONObject jointObj = jointure.getValues(val.toString());
                                    if (jointObj != null) {
                                        line.put(jointure.label, jointObj);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            array.put(line);
        }
        return array;
    }

    /**
     * Treats as empty: null, a zero Integer, Long or Float, and strings that are blank, "0" or
     * "[]". A Double 0.0 or the string "0.0" is kept.
     */
    private static boolean isNullValue(Object cVal) {
        boolean isNull = false;
        if(cVal == null) isNull = true;
        else {
            if(cVal instanceof Integer && (Integer) cVal == 0) isNull = true;
            if(cVal instanceof Long && (Long) cVal == 0) isNull = true;
            if(cVal instanceof Float && (Float) cVal == 0) isNull = true;
            if(cVal instanceof String){
                String val = String.valueOf(cVal);
                if(StringUtils.isBlank(val) || val.equals("0") || val.equals("[]")) isNull = true;
            }
        }
        return isNull;
    }

    /**
     * Strings starting with { or [ are parsed into a JSONObject or JSONArray. Text that fails to
     * parse falls through, and the original value is returned, as are values that are already
     * JSON.
     */
    private static Object tryConvertToJSON(Object cVal) {
        if(cVal != null){
            if(!(cVal instanceof JSONObject || cVal instanceof JSONArray)) {
                try {
                    if (cVal.toString().startsWith("{")) {
                        return new JSONObject(cVal.toString());
                    }
                } catch (Exception ignored){}
                try{
                    if(cVal.toString().startsWith("[")){
                        return new JSONArray(cVal.toString());
                    }
                } catch (Exception ignored){}
            }
        }
        return cVal;
    }

    /**
     * Returns the active profile's database file size in whole kibibytes, truncated, so 5000 bytes
     * gives 4. Returns null when the file is missing or when any step throws.
     */
    public static Long getSizeDatabase(){
        Long retour = null;
        try{
            String path = CommonsCore.getContext().getApplicationInfo().dataDir + "/databases";

            String activeId = ProfileHolder.getActive().getDbid();
            String foldername = activeId+".db";

            File file = new File(path + File.separator + foldername);
            if(file.exists()){
                long size = getFolderSize(file);
                retour = size/1024;
            }
        } catch (Exception e){

        }
        return retour;
    }

    /**
     * Sums file lengths recursively; for the plain file passed by getSizeDatabase, it is just that
     * file's length.
     */
    private static long getFolderSize(File f) {
        long size = 0;
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                size += getFolderSize(file);
            }
        } else {
            size = f.length();
        }
        return size;
    }
    /**
     * Receives the number of rows written so far and the total row count.
     */
    public interface ExportListener {
        void onUpdate(int i, int size);
    }
}
