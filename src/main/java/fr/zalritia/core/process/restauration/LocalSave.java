/*
 * Builds and locates local backup archives of the till database. generate gathers the database
 * file, a JSON file of global configuration variables and a JSON info file (device serial, date,
 * profile) into a folder, zips it next to the folder and deletes the folder. For a restore,
 * startFindFile opens a file chooser. onActivityPickFileResult then turns the picked item into a
 * local zip path off the UI thread and reports it through LoadFileListener on the UI thread.
 * FileDBInfos writes and checks the info file, matching the saved serial against the device's.
 */
package fr.zalritia.core.process.restauration;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.Toast;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalSave {

    public final static String DB_NAME = "savebdd.db";
    public final static String FILE_INFOS = "dbrestaureInfos.txt";
    public final static String PREF_FILE = "perfsfile.txt";
    /**
     * Folder assembled by generate; the archive is written at this path plus ".zip", which is the
     * file checkRestoreFile looks for.
     */
    public final static String RESTORE_FILE_PATH =  AppFileStorage.getSaveFolderPath() + File.separator + "rc_restoration_file";
    /**
     * Ties the chooser started in startFindFile to the result handled in onActivityPickFileResult.
     */
    private static final int PICK_FILE_CODE = 653;

    public static File generate() {

        File rootFolder = FileUtils.createDir(RESTORE_FILE_PATH);
        Log_Dev.sauvegarde.i(LocalSave.class, "generate", "Génération du dossier " + rootFolder.getPath());

        // the database runs in write-ahead logging: its file gets the last writes before the copy
        QueryExecutor.rawSelectValue(DatabaseMaster.getInstance().getDatabase(), "PRAGMA wal_checkpoint(FULL)");
        // Puts the database file into the folder under DB_NAME; the preference and info files
        // follow, so all three land in the archive.
        FileUtils.moveFileTo(DatabaseMaster.getInstance().getPath(), RESTORE_FILE_PATH + File.separator + DB_NAME);
        Log_Dev.sauvegarde.i(LocalSave.class, "generate", "Ajout de la sauvegarde");

        generateGlobalPrefFile(RESTORE_FILE_PATH);
        generateInfoFile(RESTORE_FILE_PATH);
        Log_Dev.sauvegarde.i(LocalSave.class, "generate", "Ajout du fichier des preferences générales");

        // Only the zip remains afterwards, since the folder is removed once zipped.
        File f = FileUtils.zipFolderAndContent(rootFolder.getAbsolutePath(), rootFolder.getAbsolutePath() + ".zip");
        FileUtils.removeFolderAndContent(rootFolder.getPath());
        Log_Dev.sauvegarde.i(LocalSave.class, "generate", "Succés de la sauvegarde");

        return f;
    }

    public static boolean checkRestoreFile(){
        File zip = new File(RESTORE_FILE_PATH + ".zip");
        return zip.exists();
    }

    private static void generateInfoFile(String path) {
        File fileInfos = FileUtils.createFile(path + File.separator + FILE_INFOS, true);
        JSONObject infos = FileDBInfos.currentToJson();
        FileUtils.putContent(fileInfos, infos.toString());
    }

    private static File generateGlobalPrefFile(String path) {
        File f = FileUtils.createFile(path + File.separator + PREF_FILE, true);
        JSONObject jsonObject = new JSONObject();
        // Each global variable is stored under its key with its current mapped value; a
        // JSONException on one key is printed and the other keys are still written.
        for(RoverCashVariable var : RoverCashVariableInstance.getRoverCashGlobalVariables()){
            try {
                MappingManager mappingManager = MappingManager.getInstance();
                jsonObject.put(var.getKey(), mappingManager.getVariableValue(var));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        FileUtils.putContent(f, jsonObject.toString());
        return f;
    }

    public static void startFindFile(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");

        try {
            activity.startActivityForResult(Intent.createChooser(intent, "Sélection du fichier zip à restaurer"), PICK_FILE_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean onActivityPickFileResult(final Activity activity, int requestCode, int resultCode, final Intent data, final LoadFileListener listener) {

        // -1 is Activity.RESULT_OK. Other request codes, or a cancelled pick, return false so the
        // caller can handle the result itself.
        if (requestCode == PICK_FILE_CODE && resultCode == -1) {
            //show loading feedback
            listener.showWaiting("chargement du fichier...");

            // Uses the calling thread's looper, which must exist. After 200 ms the path is
            // resolved on a new thread, since this may copy the whole file, and the listener is
            // then called on the UI thread.
            final Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String path = getFolderPathFromIntent(activity, data);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.dismissWaiting();
                                    if (path.isEmpty() || !path.endsWith(".zip"))
                                        listener.onFail("Erreur sur le format du fichier");
                                    else
                                        listener.onSuccess(path);
                                }
                            });
                        }
                    }).start();
                }
            }, 200);

            return true;

        }
        return false;
    }

    private static String getFolderPathFromIntent(Activity activity, Intent data) {
        // Takes everything from the first encoded colon and turns encoded colons and slashes into
        // '/', so ...primary%3ADownload%2Fsave.zip becomes /Download/save.zip. The app external
        // folder is then prefixed when missing. Without "%3A" substring throws, the exception is
        // swallowed and the raw string is kept.
        String path = data.getDataString();
        try {
            path = path.substring(path.indexOf("%3A", 0));
            path = path.replaceAll("%3A", "/").replaceAll("%2F", "/");
            if (!path.contains(AppFileStorage.getAppExternalFolder().toString())) {
                path = AppFileStorage.getAppExternalFolder() + path;
            }
        } catch (Exception e) {
        }
        if (path.endsWith(".zip"))
            return path;

        // Not a direct path to a zip: copy the content into the app folder
        return createFileFromUri(activity, data.getData());
    }

    private static String createFileFromUri(Activity activity, Uri sourceUri) {
        Cursor returnCursor = activity.getContentResolver().query(sourceUri, null, null, null, null);
        String fileName;
        try {
            // The display name is read from the first row of the provider's cursor, which is
            // closed even if reading fails.
            returnCursor.moveToFirst();
            // getName keeps only the last segment, and names that are empty, "." or ".." are
            // rejected, so the copy lands directly in the app external folder.
            fileName = new File(returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))).getName();
        } finally {
            returnCursor.close();
        }
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            return "";
        }
        File file = new File(AppFileStorage.getAppExternalFolder(), fileName);
        FileUtils.createFile(file.getPath(), true);
        try (InputStream input = activity.getContentResolver().openInputStream(sourceUri);
             OutputStream output = new FileOutputStream(file)) {
            IOUtils.copy(input, output);
        } catch (IOException e) {
            // On a read or write failure, the empty result is reported by the caller as a format
            // error.
            Log_Dev.general.w(LocalSave.class, "createFileFromUri", e.getMessage());
            return "";
        }
        return file.getAbsolutePath();
    }

    /**
     * JSON kept in FILE_INFOS under the serial, profile and date keys.
     */
    public static class FileDBInfos {
        final static String SERIAL = "serial";
        final static String PROFILE = "profile";
        final static String DATE = "date";

        static JSONObject currentToJson() {
            JSONObject json = new JSONObject();
            SQLiteDatabase db = null;
            try {
                // A separate connection to the database file, closed in finally whatever happens.
                db = SQLiteDatabase.openOrCreateDatabase(DatabaseMaster.getInstance().getPath(), null);
                Date now = new Date();
                json.put(SERIAL, CommonsCore.getSerial());
                json.put(DATE, LMBDateFormatters.getFormatterForRequest().format(now));
                json.put(PROFILE, QueryExecutor.rawSelectValue(db, "SELECT configuration_value FROM entreprise_configurations WHERE configuration_key = 'entreprise_module'"));

                // Records the save with the same timestamp written in the file; skipped when any
                // earlier step throws.
                SotiUtils.saveSaveAction(true, now);
            } catch (Exception e) {
                // Failures are only logged: the returned JSON may hold just the keys put before
                // the error, or none.
                Log_Dev.general.w(LocalSave.class, "currentToJson", e.getMessage());
            } finally {
                if (db != null)
                    db.close();
            }
            return json;
        }

        public static Date getDate(JSONObject json) {
            return GetterUtil.getDate(json, DATE);
        }

        public static boolean check(JSONObject json) {
            Log_Dev.maintenance.i(SauvegardeRestoreProcess.class, "check", json.toString());
            String serial = GetterUtil.getString(json, SERIAL);
            // String.matches treats the saved serial as a regular expression that must match the
            // whole device serial.
            return CommonsCore.getSerial().matches(serial);
        }
    }

    /**
     * Callbacks for a pick: showWaiting on the calling thread, then on the UI thread
     * dismissWaiting followed by either onSuccess or onFail.
     */
    public interface LoadFileListener {
        void showWaiting(String msg);

        void dismissWaiting();

        void onSuccess(String filePath);

        void onFail(String msg);
    }
}
