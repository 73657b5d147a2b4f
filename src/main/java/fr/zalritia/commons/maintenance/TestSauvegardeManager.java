/*
 * Lets a maintenance user pick a SQLite file with the system chooser, then either open it as the
 * active database or restore it over the current one, after which the app restarts. start launches
 * the chooser with request code 100, and the hosting activity must pass its onActivityResult on to
 * this class. That method turns the returned URI into a storage path, checks it, and asks through
 * a yes/no popup whether to replace or open. testPathFile keeps asking for a path while the file
 * is missing, and openNewDatabase then switches databases in an AsyncTask, rewrites some rows of
 * the new database, and restarts the app on success. On failure the previous database is made
 * active again.
 */
package fr.zalritia.commons.maintenance;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.cache.EntrepriseCache;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestSauvegardeManager {

    /**
     * Used for the chooser, the popups, the toasts, the UI-thread posts and the restart.
     */
    private Activity activity;
    /**
     * The same constant is checked in onActivityResult, so both places must keep the same value.
     */
    private final static int FILE_SELECT_TO_RESTORE_CODE = 100;

    public TestSauvegardeManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Ouvre la popup de choix de fichier (système Android).
     */
    public void start(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        try {
            activity.startActivityForResult(Intent.createChooser(intent, "Select a DB file to restore"), FILE_SELECT_TO_RESTORE_CODE);
        } catch (ActivityNotFoundException ex) {
            // Reached when no installed app can handle the chooser intent.
            Toast.makeText(activity, "Please install a File Manager.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @return "/storage/emulated/0/..."
     */
    private String getDbFilePath(Intent data){
        // Turns the content URI string into a file path. Without "%3A" an empty path is
        // returned. Example: ".../primary%3ADownload%2Fbase.db" gives
        // "%3ADownload%2Fbase.db", then "/Download/base.db", then
        // "/storage/emulated/0/Download/base.db".
        String dataString = data.getDataString();

        int index = dataString.indexOf("%3A", 0);
        if(index < 0){
            return "";
        }
        String path = dataString.substring(index);
        path = path.replaceAll("%3A", "/");
        path = path.replaceAll("%2F", "/");

        if(!path.contains("/storage/emulated/0")){
            path = "/storage/emulated/0"+path;
        }

        return path;
    }

    /**
     * For every row whose key is entreprise_module, this parses the stored JSON array, sets
     * app_url to an empty string in each module object that has that key, and writes the array
     * back. Each pass also sets every vendeurs row to the same fixed password value, with md5 as
     * its encryption method. If no row matches, the loop body never runs, so neither the modules
     * nor the vendeurs are changed.
     */
    private void updateDB(SQLiteDatabase newDb){
        Cursor cursor = newDb.rawQuery("SELECT configuration_value FROM entreprise_configurations WHERE configuration_key = 'entreprise_module'", new String[0]);
        try {
        while (cursor.moveToNext()){
            JSONArray array = GetterUtil.getJsonArray(cursor.getString(0));
            for (int i = 0; i < array.length(); i++) {
                // An array element that is not a JSON object throws JSONException here. It is
                // skipped and left unchanged in the array that is written back.
                try {
                    JSONObject objet = array.getJSONObject(i);
                    if(objet.has("app_url")){
                        objet.put("app_url", "");
                    }
                } catch (JSONException e) {

                }
            }

            // sqlEscapeString wraps the JSON in quotes and doubles any single quotes, so it can be
            // placed directly in the statement. The WHERE clause matches every entreprise_module
            // row, so with several such rows each pass overwrites all of them, and the array from
            // the last row read is what remains.
            newDb.execSQL("UPDATE entreprise_configurations SET configuration_value = "+ DatabaseUtils.sqlEscapeString(array.toString())+" WHERE configuration_key = 'entreprise_module'");
            newDb.execSQL("UPDATE vendeurs set password = 'c308e062399253aafaf53c33b2151a52'");
            newDb.execSQL("UPDATE vendeurs set encryption_methode = 'md5'");
        }
        } finally {
            // Closed in finally so the cursor is released even if a JSON or SQL step throws.
            cursor.close();
        }
    }

    /**
     * The yes button is labelled REMPLACER and passes replace=true. The no button is labelled
     * OUVRIR and passes replace=false.
     */
    private void askSelect(final String dbPathFile){
        YesNoPopupNice ynp = new YesNoPopupNice("Ouvrir : le fichier bdd est déclarer comme bdd courante\nReplacer : on remplace la bdd actuelle par le fichier sélectionné", "Deux choix :");
        ynp.setYesButtonText("REMPLACER");
        ynp.setNoButtonText("OUVRIR");
        ynp.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean yes) {
                testPathFile(yes, dbPathFile);
            }
        });
        ynp.show(activity);
    }

    /**
     * When the path does not exist, an input popup is shown, pre-filled with the rejected path.
     * The text the user enters is checked again with replace forced to true, so a corrected path
     * is always restored over the current database, whatever was chosen at first. This repeats
     * until an existing file is given.
     */
    private void testPathFile(boolean replace, String dbPathFile){
        if(!FileUtils.fileExist(dbPathFile)){
            InputPopupNice askNewPath = new InputPopupNice("Adresse incorrecte !", "Valider");
            askNewPath.setOnValidateListener(new InputPopupNice.OnInputPopupValidatedListener() {
                @Override
                public void onValidated(String text) {
                    testPathFile(true, text);
                }
            });
            askNewPath.show(activity);
            askNewPath.setText(dbPathFile);
        } else {
            openNewDatabase(dbPathFile, replace);
        }
    }

    /**
     * Request codes other than FILE_SELECT_TO_RESTORE_CODE are ignored, and so is a cancelled
     * chooser. The path must be non-empty and end with "db":
     * "/storage/emulated/0/Download/base.db" goes on to askSelect, while ".../base.sqlite" or an
     * empty path shows the error toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case FILE_SELECT_TO_RESTORE_CODE:
                if(resultCode == Activity.RESULT_OK){
                    String dbPathFile = getDbFilePath(data);
                    if(!dbPathFile.isEmpty() && dbPathFile.endsWith("db")){
                        askSelect(dbPathFile);
                    } else {
                        RCToast.makeText(activity, "Erreur sur la sélection du fichier");
                    }
                }
                break;
        }
    }

    /**
     * Created in onPreExecute and dismissed in onPostExecute of the same task. The field is
     * shared, so a second openNewDatabase started before the first finishes replaces the
     * reference.
     */
    LMBSVProgressHUD progress;

    /**
     * With restore set, the current database is closed and FileUtils.restoreSave provides the new
     * one. Without it, the chosen file is opened directly, and created if it is absent. Both paths
     * then go through the same switching steps.
     */
    private void openNewDatabase(final String dbPathFile, final boolean restore){
        AsyncTask<Void, Void, Boolean> open = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                progress = new LMBSVProgressHUD(activity);
                progress.showInView();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Captured before anything is closed, so the error handler can make this database
                // active again.
                final SQLiteDatabase oldDb = DatabaseMaster.getInstance().getDatabase();
                SQLiteDatabase sqLiteDatabase = null;
                try{
                    if(restore){
                        DatabaseMaster.getInstance().getDatabase().close();
                        sqLiteDatabase = FileUtils.restoreSave(dbPathFile);
                    } else {
                        sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(dbPathFile, null);
                    }
                    // The order here is: clear the enterprise cache of the active profile, make
                    // the new database active, rewrite its rows with updateDB, then set
                    // LMB_VERSION to "0.0.0". An exception at any step jumps to the handler below,
                    // and steps already done are not undone, apart from restoring the active
                    // database.
                    EntrepriseCache.getCache(ProfileHolder.getActive()).clearCache();
                    DatabaseMaster.getInstance().setActiveDatabase(sqLiteDatabase);
                    updateDB(sqLiteDatabase);
                    RoverCashVariableInstance.LMB_VERSION.set("0.0.0");
                } catch (final Exception e){
                    final SQLiteDatabase newDb = sqLiteDatabase;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log_Dev.sauvegarde.w(TestSauvegardeManager.class, "openNewDatabase", e.getMessage());
                            Toast.makeText(activity, "Exception restore DB file"+e.getMessage(), Toast.LENGTH_LONG).show();
                            // Reinstates the database captured before any change, on the UI thread;
                            // replace mode had closed it, so it is opened again at its path.
                            DatabaseMaster.getInstance().setActiveDatabase(oldDb == null || oldDb.isOpen() ? oldDb : SQLiteDatabase.openDatabase(oldDb.getPath(), null, SQLiteDatabase.OPEN_READWRITE));
                            if(newDb != null){
                                newDb.close();
                            }
                        }
                    });
                    // Returning false makes onPostExecute only dismiss the progress popup, with no
                    // restart.
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the UI thread. The progress popup is always dismissed, and only a
                // successful switch drops the LMBDatabase instance and restarts the app.
                progress.dismiss();
                if(result){
                    LMBDatabase.killInstance();
                    CommonsCore.restartApp(activity);
                }
            }
        };
        open.execute();
    }

    /**
     * Reads a JSON object from the file and copies each key into the app's shared preferences as a
     * string, except rovercash_profiles. A regex made only of letters and underscores matches just
     * that exact key. apply saves the editor's changes in one batch.
     */
    private void restoreGlobalPref(File globalPrefFile){
        JSONObject globalPrefs = GetterUtil.getJson(FileUtils.getFileContent(globalPrefFile));
        SharedPreferences sharedPreferences = CommonsCore.getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Iterator<String> keys = globalPrefs.keys();
        while(keys.hasNext()){
            String key = keys.next();
            if(key.matches("rovercash_profiles")){
                continue;
            }
            editor.putString(key, GetterUtil.getString(globalPrefs, key));
        }
        editor.apply();
     }

}
