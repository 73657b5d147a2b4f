/*
 * Applies app-wide steps whose progress is kept in GLOBAL_UPDATES, separate from
 * ENTREPRISE_UPDATES. As in the company chain, migrate falls through from the given number to step
 * 4, and starting points 1 and 2 both run migration2. Each step records its version when it
 * finishes.
 */
package fr.zalritia.core.migration;

import android.content.SharedPreferences;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONArray;

public class GlobalMigrationManager extends MigrationManager {
    private final static int VERSION_1 = 1;
    private final static int VERSION_2 = 2;
    private final static int VERSION_3 = 3;
    private final static int VERSION_4 = 4;

    private static final int MAX = 4;

    @Override
    protected int getVersionMax() {
        return MAX;
    }



    @Override
    protected int getCurrentVersion() {
        return RoverCashVariableInstance.GLOBAL_UPDATES.get().intValue();
    }

    @Override
    protected void setVersion(int version) {
        RoverCashVariableInstance.GLOBAL_UPDATES.set(version);
    }

    @Override
    protected void migrate(int version) {
        switch (version) {
            case VERSION_1:
            case VERSION_2:
                migration2();
                Log_Dev.general.i(GlobalMigrationManager.class, "migrate", "migration2");
            case VERSION_3:
                migration3();
                Log_Dev.general.i(GlobalMigrationManager.class, "migrate", "migration3");
            case VERSION_4:
                migration4();
                Log_Dev.general.i(GlobalMigrationManager.class, "migrate", "migration4");
                break;
        }
    }

    private void migration4(){
        // Only records version 4; the comparison leaves no state behind.
        CommonsCore.getResourceString(R.string.no_nf).equals("true");
        setVersion(VERSION_4);
    }

    protected void migration3() {
        // The NF folders are deleted only when the no_nf string resource reads exactly "true".
        boolean noNF = CommonsCore.getResourceString(R.string.no_nf).equals("true");
        if(noNF){
            FileUtils.removeFolderAndContent(ModelNF.NF_LEGISLATION_FOLDER);
            FileUtils.removeFolderAndContent(ModelNF.NF_PATH);
        }
        setVersion(VERSION_3);
    }

    protected void migration2() {
        SharedPreferences preferences = CommonsCore.getSharedPreferences();
        // Profiles stored under the old rovercash_profiles key are handed to
        // CommonsCore.saveProfiles when the array has elements; the key is then removed in every
        // case, and apply writes that change asynchronously.
        JSONArray profileArray = GetterUtil.getJsonArray(preferences.getString("rovercash_profiles", ""));
        if (profileArray.length() > 0) {
            Log_Dev.general.i(CommonsCore.class, "saveProfiles", "L'ancien profile est récupéré : " + profileArray.toString());
            CommonsCore.saveProfiles(profileArray);
        }
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.remove("rovercash_profiles");
        preferenceEditor.apply();
        setVersion(VERSION_2);
    }

}
