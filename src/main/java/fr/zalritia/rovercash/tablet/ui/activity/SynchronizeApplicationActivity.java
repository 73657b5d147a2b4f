/*
 * Full-screen activity hosting the shared synchronisation view, set up for this application. It
 * supplies the application code, the splash background, the logo, and a standard
 * LMBSynchronisationTask built from the version, profile and ESB parameters it is given. It also
 * answers the base activity's checks, reporting that no vendor needs to be logged in. When asked,
 * it starts the fast bulk process.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import fr.zalritia.commons.activities.RCActivity;
import fr.zalritia.commons.activities.synchronisation.SynchronisationView;
import fr.zalritia.core.config.manager.LMBVersionning;
import fr.zalritia.core.connecteurs.esb2.bulk.BulkManager;
import fr.zalritia.core.connecteurs.esb2.config.LMBSynchronisationTask;
import fr.zalritia.core.connecteurs.esb2.config.NewAppData;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;

import org.json.JSONObject;

public class SynchronizeApplicationActivity extends RCActivity {

    public SynchronizeApplicationActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is created and started on each onCreate; the instance is not kept.
        new RCSynchronisationView(this).onCreate();
    }

    private class RCSynchronisationView extends SynchronisationView.LMBSynchronisationView {

        public RCSynchronisationView(Activity activity) {
            super(activity);
        }

        @Override
        protected NewAppData.CODE_APPLICATION getCodeApplication() {
            return NewAppData.CODE_APPLICATION.CODE_RC;
        }

        @Override
        protected LMBSynchronisationTask createSynchronisationTask(LMBVersionning.Version newVersion, RoverCashProfile currentProfile, JSONObject paramEsb, LMBSynchronisationTask.SynchronisationListener listener) {
            return new LMBSynchronisationTask(newVersion, activity, currentProfile, paramEsb, listener);
        }

        @Override
        protected int getBackgroundID() {
            return R.drawable.splash_screen;
        }

        @Override
        protected int getLogoResID() {
            return R.drawable.ic_logo_rovercash;
        }
    }

    @Override
    protected void startBulkProcess() {
        // Logged on the bulk synchronisation channel before the fast bulk process starts.
        Log_Dev.synchro_bulk.i(getClass(), "startBulkProcess", "");
        BulkManager.getInstance().startFastProcess();
    }

    @Override
    protected boolean executeOnBackPressed() {
        return true;
    }

    @Override
    public boolean managePendingEvents() {
        return true;
    }

    @Override
    public boolean vendeurHasToBeLogged() {
        // Reports that this screen does not require a logged-in vendor.
        return false;
    }
}
