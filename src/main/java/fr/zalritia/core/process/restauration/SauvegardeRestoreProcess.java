/*
 * Restores a backup into the app in two stages. prepare unzips the archive into restoreFolder,
 * finds the database, preferences and info files, and checks the info file. It then either calls
 * listener.onDone directly or stores a pending restore event that points at the unzipped folder
 * and closes the app. restaure treats folderPath as an already unzipped folder and reloads the
 * same files. An AsyncTask then makes the restored database active, rewrites shared preferences,
 * records the outcome through SotiUtils, and closes or restarts the app. The fields tempBdd,
 * globalPref, infos and dateOfSave are set only by loadFiles, so it must run before checkInfos or
 * openNewDatabase.
 */
package fr.zalritia.core.process.restauration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.cache.EntrepriseCache;
import fr.zalritia.core.config.manager.RoverCashProfiles;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.event.PendingESBEventManager;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBEventMaker;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SauvegardeRestoreProcess {

    /**
     * When true, loadFiles also accepts the tmp_ file names, checkInfos skips the info file,
     * updateDB runs and the app restarts instead of closing.
     */
    public final static boolean DEBUG_PROCESS = false;

    private Context activity;
    private String folderPath;
    private PendingESBEventManager.PendingEventListener listener;

    /**
     * The folder whose files were loaded; it is deleted after a successful replacing restore, and
     * its path is stored in the pending restore event.
     */
    private File restore;

    private Date dateOfSave;

    private File tempBdd;
    private File globalPref;
    private File infos;

    /**
     * Fixed extraction target, emptied before every unzip so files from an earlier archive cannot
     * be picked up.
     */
    final public static String restoreFolder = AppFileStorage.getSaveFolderPath() + File.separator + "restore";

    public SauvegardeRestoreProcess(Context activity, String folderPath, PendingESBEventManager.PendingEventListener listener){
        this.activity = activity;
        this.folderPath = folderPath;
        this.listener = listener;
    }

    public static void prepare(Context activity, String folderPath, PendingESBEventManager.PendingEventListener listener){
        Log_Dev.maintenance.i(SauvegardeRestoreProcess.class, "prepare");
        SauvegardeRestoreProcess restoreProcess = new SauvegardeRestoreProcess(activity, folderPath, listener);
        restoreProcess.checkDatas();
    }

    public static void restaure(Context activity, String folderPath, PendingESBEventManager.PendingEventListener listener){
        Log_Dev.maintenance.i(SauvegardeRestoreProcess.class, "restaure");
        SauvegardeRestoreProcess restore = new SauvegardeRestoreProcess(activity, folderPath, listener);
        restore.restaure();
    }

    /**
     * Runs unzip and validation on a plain worker thread; onDone is called on that thread, while
     * onFail is posted to the main looper.
     */
    private void checkDatas(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadFilesFromZip();
                if (checkInfos()){
                    // With no profile registered yet, or in debug mode, the caller continues at
                    // once; otherwise the restore is deferred to the next start through a saved
                    // event, and the app is closed.
                    if(SauvegardeRestoreProcess.DEBUG_PROCESS || RoverCashProfiles.getAllProfiles(false).isEmpty()) {
                        listener.onDone();
                    }
                    else {
                        PendingESBEventManager.restore evt = new PendingESBEventManager.restore(restore.getAbsolutePath());
                        evt.save();
                        CommonsCore.closeApp(activity, true);
                    }
                }else{
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFail("Fichier incompatible");
                        }
                    });
                }
            }
        });
        thread.start();
    }

    public void restaure(){
        restaure(true);
    }

    /**
     * Uses folderPath as a folder to list, not as an archive; tempBdd must be found there or
     * getAbsolutePath throws.
     */
    public void restaure(boolean replaceCurrentDatas){
        File zip = new File(folderPath);
        restore = zip;
        loadFiles(restore);
        openNewDatabase(tempBdd.getAbsolutePath(), replaceCurrentDatas);
    }

    /**
     * Checks that the files needed for the restoration are present and compatible.
     */
    private boolean checkInfos() {
        if (DEBUG_PROCESS){
            return tempBdd != null && globalPref != null;
        }else {
            // Outside debug mode, all three files must be present and the info JSON must pass
            // LocalSave.FileDBInfos.check.
            if (tempBdd != null && globalPref != null && infos != null) {
                JSONObject obj = GetterUtil.getJson(FileUtils.getFileContent(infos));
                return LocalSave.FileDBInfos.check(obj);
            } else {
                return false;
            }
        }
    }

    private void loadFilesFromZip(){
        File zip = new File(folderPath);
        FileUtils.removeFolderAndContent(restoreFolder);
        File unzippedFolder = FileUtils.unzipFile(zip, restoreFolder);
        restore = unzippedFolder;
        loadFiles(restore);
    }

    private void loadFiles(File folder) {
        // listFiles returns null when the path is not a readable directory; the found fields then
        // stay unset and checkInfos fails.
        File[] files = folder.listFiles();
        Log_Dev.maintenance.i(getClass(), "loadFiles", "Files : " + (files != null ? files.length : 0));
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().matches("savebdd.db") || (DEBUG_PROCESS && file.getName().matches("tmp_bdd.db"))) {
                tempBdd = file;
            } else if (file.getName().matches("perfsfile.txt") || (DEBUG_PROCESS && file.getName().matches("tmp_globalPref.txt"))) {
                globalPref = file;
            } else if (file.getName().matches("dbrestaureInfos.txt")) {
                infos = file;
                JSONObject obj = GetterUtil.getJson(FileUtils.getFileContent(infos));
                // The backup date is kept so that saveRestoreAction can write it as
                // RestoBackupDate, whether the restore succeeds or fails.
                dateOfSave = LocalSave.FileDBInfos.getDate(obj);
            }
        }
    }

    /**
     * Opens the restored database and makes it the active one.
     */
    private void openNewDatabase(final String dbPathFile, final boolean replaceDatas) {
        AsyncTask<Void, Void, Integer> asyncExecution = new AsyncTask<Void, Void, Integer>() {

            // Captured before anything is closed, so the failure path can reopen it and
            // onPostExecute can make it active again.
            SQLiteDatabase oldDb;
            @Override
            protected Integer doInBackground(Void... voids) {
                oldDb = DatabaseMaster.getInstance().getDatabase();
                try {
                    SQLiteDatabase newDB = SQLiteDatabase.openOrCreateDatabase(dbPathFile, null);
                    // When replacing, the current database is closed and the backup is restored
                    // over it. With no current database, the backup is copied into a new file
                    // named by a random UUID, and a profile with that base name is registered.
                    if(replaceDatas) {
                        newDB.close();
                        if(DatabaseMaster.getInstance().getDatabase() != null) {
                            DatabaseMaster.getInstance().getDatabase().close();
                            newDB = FileUtils.restoreSave(dbPathFile);
                        }
                        else{
                            String baseName = UUID.randomUUID().toString();
                            File dbFile = LMBDatabase.createNew(activity, baseName + ".db");
                            newDB = FileUtils.restoreSave(dbPathFile, dbFile);
                            RoverCashProfiles.addProfile(new RoverCashProfile(baseName, true, RoverCashProfile.ProfileTypes.LMB_PROFILE));
                        }
                    }
                    EntrepriseCache.clearForAll();
                    if(DEBUG_PROCESS){
                        updateDB(newDB);
                    }
                    // Empties the pending_event configuration in the restored database before it
                    // becomes active.
                    newDB.execSQL("UPDATE entreprise_configurations SET configuration_value = '' WHERE configuration_key = 'pending_event'", new String[0]);
                    DatabaseMaster.getInstance().setActiveDatabase(newDB);

                    LMBEventMaker.Evt evt = new LMBEventMaker.Evt("save.restore_completed");
                    new LMBEvent(LMBEvent.Type.CUSTOM, evt).save();
                    RoverCashVariableInstance.LMB_VERSION.set("0.0.0");
                } catch (Exception e) {
                    Log_Dev.general.w(SauvegardeRestoreProcess.class, "openNewDatabase", e);
                    // Reopens the previous database only if it was closed during the swap, then
                    // records a KO restore and returns -2.
                    if(oldDb != null && !oldDb.isOpen()) {
                        oldDb = SQLiteDatabase.openOrCreateDatabase(oldDb.getPath(), null);
                    }
                    SotiUtils.saveRestoreAction(false, dateOfSave);
                    return -2;
                }

                // These steps run only when the swap succeeded; the unzipped folder is removed
                // only in replacing mode.
                restoreGlobalPref();
                MappingManager.getInstance().clearMap();
                if(replaceDatas) {
                    FileUtils.removeFolderAndContent(restore.getPath(), true);
                }
                SotiUtils.saveRestoreAction(true, dateOfSave);

                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if(result == 1) {
                    LMBDatabase.killInstance();
                    if(DEBUG_PROCESS) {
                        CommonsCore.restartApp(activity);
                    }else{
                        CommonsCore.closeApp(activity, true);
                    }
                } else {
                    DatabaseMaster.getInstance().setActiveDatabase(oldDb);
                    listener.onFail(result == 1 ? "Base de donn\u00e9e de l'application incompatible" : "Une erreur est survenue");
                }
            }
        };
        asyncExecution.execute();
    }

    /**
     * Runs only in debug mode. For each entreprise_module row it empties app_url in every module
     * object and writes the array back, escaped with sqlEscapeString; objects that fail to parse
     * are skipped.
     */
    private  void updateDB(SQLiteDatabase db){
        Cursor cursor = db.rawQuery("SELECT configuration_value FROM entreprise_configurations WHERE configuration_key = 'entreprise_module'", new String[0]);
        while(cursor.moveToNext()){
            JSONArray configValue = GetterUtil.getJsonArray(cursor.getString(0));
            for (int i = 0; i < configValue.length();i++){
                try {
                    JSONObject module = configValue.getJSONObject(i);
                    if(module.has("app_url")){
                        module.put("app_url", "");
                    }
                } catch (JSONException e) {}
            }
            String newJson = configValue.toString();
            db.execSQL("UPDATE entreprise_configurations SET configuration_value = " + DatabaseUtils.sqlEscapeString(newJson)+" WHERE configuration_key = 'entreprise_module'");
            db.execSQL("UPDATE vendeurs set password = 'PASSWORD_HASH_PLACEHOLDER'");
        }
    }

    /**
     * Checks whether both databases belong to the same application, by comparing their canal ID.
     */
    private static boolean checkDBIntegrity(SQLiteDatabase older, SQLiteDatabase newer) {
        boolean isOK = false;
        long olderIDCanal = selectIdCanal(older);
        long newerIDCanal = selectIdCanal(newer);
        isOK = olderIDCanal > 0 && olderIDCanal == newerIDCanal;
        return isOK;
    }

    /**
     * Reads app_id_canal from the first object of the entreprise_module array and returns -1 when
     * that object cannot be read, for example when the array is empty.
     */
    private static long selectIdCanal(SQLiteDatabase db){
        String stringModule = QueryExecutor.rawSelectValue(db, "SELECT configuration_value FROM entreprise_configurations WHERE configuration_key = 'entreprise_module'");
        JSONArray module = GetterUtil.getJsonArray(stringModule);

        long id = -1;
        try {
            JSONObject mod =  module.getJSONObject(0);
            id = GetterUtil.getLong(mod, "app_id_canal");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Restores the saved shared preferences, except the profiles list.
     */
    private void restoreGlobalPref(){
        JSONObject json = GetterUtil.getJson(FileUtils.getFileContent(globalPref));
        SharedPreferences.Editor editor = CommonsCore.getSharedPreferences().edit();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()){
            String key = iterator.next();
            // The profiles list is kept from the current preferences, so a profile registered
            // during this restore is not overwritten by the saved list; every other key is stored
            // as a string.
            if(key.matches("rovercash_profiles")){
                continue;
            }
            editor.putString(key, GetterUtil.getString(json, key));
        }
        editor.apply();
    }
}
