/*
 * Generates a demo "base" database file. Once read and write permissions are granted, it creates
 * the demo directory, creates a new lite enterprise profile named "base", deletes one
 * configuration row, copies the database to the demo path as base.db, removes the temporary
 * profile and runs the completion callback. The context and callback are stored in fields by start
 * and read later from the asynchronous response.
 */
package fr.zalritia.commons.process;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.config.manager.RoverCashProfiles;
import fr.zalritia.core.database.DatabaseManagementUtils;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;

public class BaseDemoGenerationProcess {

    private Context context;
    private Runnable onDone;


    /**
     * Used both as the profile name and as the stem of the copied file name, giving "base.db".
     */
    private static final String baseName = "base";
    /**
     * start must run before execute, since execute reads the context and onDone fields set here.
     */
    public void start(Context context, Runnable onDone){
        this.context = context;
        this.onDone = onDone;
        AndroidUtils.requestPermissions(context, new ActivityRequestPermissions.OnPermissionsResult(){
            @Override
            public void onPermissionsGranted() {
                // The directory is created before execute so the copy in the response has a
                // destination.
                FileUtils.createDir(DemoGenerationProcess.DEMO_PATH);
                execute();
            }
            @Override
            public void onPermissionsRefused() { }
        }, AndroidUtils.getReadAndWritePermissions());
    }

    private void execute(){
        RoverCashProfile profile = new RoverCashProfile(baseName, true, RoverCashProfile.ProfileTypes.LITE_PROFILE);
        LMBDatabase.createNewEntreprise(context, profile, new GetResponse<SQLiteDatabase>() {
            @Override
            public void onResponse(SQLiteDatabase response) {
                // removeDatas runs on the returned database before the copy is written, so the
                // demo file goes without those rows; the profile is removed after the copy.
                removeDatas(response);
                DatabaseManagementUtils.duplicateDatabase(response, DemoGenerationProcess.DEMO_PATH, baseName+".db");
                RoverCashProfiles.removeProfile(profile);

                // onDone runs only on this response path, after the copy and the profile removal.
                onDone.run();
            }
        });

    }

    private void removeDatas(SQLiteDatabase db) {
        // sqlEscapeString wraps the key in quotes as an SQL string literal.
        db.execSQL("DELETE FROM entreprise_configurations WHERE configuration_key = "+ DatabaseUtils.sqlEscapeString("entreprise_update_level"));
    }
}
