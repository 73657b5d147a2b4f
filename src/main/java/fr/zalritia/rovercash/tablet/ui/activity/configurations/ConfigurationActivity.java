/*
 * Hosts the tablet configuration screen by letting an inner menu fragment subclass build the
 * layout and choose which window class backs each configuration section. The fragment's window
 * manager is copied into the activity when its lines are initialised, and the activity then uses
 * it on resume and, just before finishing, to turn the fragment's refresh codes into a result code
 * for the caller. The activity also handles the result of a backup-file pick, asks whether to
 * restore from it, and then runs the restore process. It reacts to a seller switch by re-checking
 * that seller's configuration rights.
 */
package fr.zalritia.rovercash.tablet.ui.activity.configurations;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationMenuFragment;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.TabletConfigurationMenuFragment;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigBadgesNFCWindow;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigPeriphWindow;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.connecteurs.esb2.event.PendingESBEventManager;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.process.restauration.LocalSave;
import fr.zalritia.core.process.restauration.SauvegardeRestoreProcess;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;


public class ConfigurationActivity extends LMBTabletActivity {

    public static final int CONFIG_REQUEST_CODE = 176;
    public static final String CONFIG_PAGE_ACTIVE = "config_page_active";


    /**
     * Stays null until the fragment's initConfigurationLines runs, which is why onResume checks
     * for null.
     */
    private ConfigurationWindowManager activityWindowManager;
    private ConfigurationMenuFragment configurationMenuFragment;

    public static final int CONFIG_CATALOGUE_CHANGES_RESULT_CODE = 167;

    /**
     * Concatenating with an empty string gives the decimal text of the integer resource id; no
     * string lookup happens here.
     */
    @Override
    public String getPageTitle() {
        return ""+ R.string.titre_configuration ;
    }

    /**
     * Both the fragment and its view are created here, so configurationMenuFragment is set before
     * any other method of this class uses it.
     */
    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        configurationMenuFragment = new rcConfigs(this);

        return  configurationMenuFragment.initConfigs(inflater,container);
    }

    /**
     * LocalSave gets the first look at every result, and the base class sees it only when that
     * helper returns false. The listener chain is: HUD while the file loads, then a yes/no restore
     * prompt, then SauvegardeRestoreProcess.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(!LocalSave.onActivityPickFileResult(this, requestCode, resultCode, data, new LocalSave.LoadFileListener() {
            @Override
            public void onFail(String finalFile) {
                MessagePopupNice.show(getActivity(), finalFile);
            }

            @Override
            public void showWaiting(String finalFile) {
                // A new HUD replaces the field each time, and dismissWaiting, onSuccess and
                // restoreListener all close whichever one is current.
                progress = new LMBSVProgressHUD(getActivity());
                progress.setMessage(finalFile);
                progress.showInView();
            }

            @Override
            public void dismissWaiting() {
                progress.dismiss();
            }

            @Override
            public void onSuccess(final String folderPath) {
                progress.dismiss();

                YesNoPopupNice popup = new YesNoPopupNice(CommonsCore.getResourceString(getActivity(),R.string.effectuer_procedure_restauration_save));
                popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean yesPressed) {
                        // In debug mode the restore is prepared whatever button is pressed, and
                        // the answer is handed to restaure(). Otherwise a "no" does nothing and
                        // only a "yes" prepares the restore.
                        if(SauvegardeRestoreProcess.DEBUG_PROCESS) {
                            SauvegardeRestoreProcess.prepare(getActivity(), folderPath, new PendingESBEventManager.PendingEventListener() {
                                @Override
                                public void onDone() {
                                    // Runs on the folder the preparation step leaves in
                                    // SauvegardeRestoreProcess.restoreFolder, not on the picked
                                    // folderPath.
                                    SauvegardeRestoreProcess process = new SauvegardeRestoreProcess(getActivity(), SauvegardeRestoreProcess.restoreFolder, restoreListener);
                                    process.restaure(yesPressed);
                                }

                                @Override
                                public void onFail(String serializedMessage) {
                                    restoreListener.onFail(serializedMessage);
                                }
                            });
                        }else{
                            if (yesPressed) {
                                // Resolves to this listener's own showWaiting, so a HUD with an
                                // empty message is shown while preparation runs, and
                                // restoreListener closes it if preparation fails.
                                showWaiting("");
                                SauvegardeRestoreProcess.prepare(getActivity(), folderPath, restoreListener);
                            }
                        }
                    }
                });
                // In debug mode the two buttons are relabelled, so yes/no here chooses between the
                // two restaure modes, not between going ahead and cancelling.
                if(SauvegardeRestoreProcess.DEBUG_PROCESS) {
                    popup.setYesButtonText("REMPLACER");
                    popup.setNoButtonText("OUVRIR");
                }
                popup.show(getActivity());
            }
        }))
            super.onActivityResult(requestCode, resultCode, data);

    }

    private LMBSVProgressHUD progress;

    /**
     * It is created with the activity, so it already exists when onActivityResult passes it on.
     * Success needs no action here; failure closes the current HUD and shows the serialized
     * message.
     */
    private final PendingESBEventManager.PendingEventListener restoreListener = new PendingESBEventManager.PendingEventListener() {
        @Override
        public void onDone() {
        }

        @Override
        public void onFail(String serializedMessage) {
            progress.dismiss();
            MessagePopupNice.show(getActivity(), serializedMessage);
        }
    };


    /**
     * A seller without configuration rights is sent to the home screen. The fragment still
     * refreshes its rights after that, so the menu matches the new seller in either case.
     */
    @Override
    protected void onVendeurSwitched() {
        if(!VendeurHolder.getCurrentVendeur().canAdminConfig()) {
            AccueilActivity.open(this);
        }
        configurationMenuFragment.refreshDroits();
    }


    @Override
    protected void onResume() {
        super.onResume();
        showVendeur();
        // Lets the window manager refresh its windows each time the screen comes back to the
        // foreground.
        if (activityWindowManager != null) activityWindowManager.onResume();
    }

    /**
     * The fragment decides whether back should leave: the activity finishes only when the fragment
     * returns true. Otherwise the press is left to the fragment, and true is returned in every
     * case.
     */
    @Override
    protected boolean executeOnBackPressed() {
        if(configurationMenuFragment.onBackPressed()){
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }



    /**
     * Depends on activityWindowManager having been set by initConfigurationLines. Each collected
     * code is checked and codes other than 102 are ignored. A repeated 102 only sets the same
     * result again.
     */
    @Override
    protected void beforeFinish() {
        for(Integer code : activityWindowManager.getConfigRefreshCodes()){
            switch (code){
                // catalogue changed
                case 102:{
                    configurationMenuFragment.refreshAccueilCatalogue();
                    break;
                }
            }
        }
    }



    @Override
    public boolean managePendingEvents() {
        return true;
    }

    /**
     * Supplies the concrete window used for each configuration section and links the fragment back
     * to this activity.
     */
    private class rcConfigs extends TabletConfigurationMenuFragment {

        rcConfigs(RCFragmentActivity activity) {
            super(activity);
        }

        @Override
        protected void initConfigurationLines() {
            super.initConfigurationLines();
            // This runs after the base setup, so the activity holds the window manager the
            // fragment has once its lines are built.
            ConfigurationActivity.this.activityWindowManager = windowManager;
        }

        @Override
        protected ConfigurationWindow getEntrepriseWindow(Activity activity, ConfigurationWindowManager windowManager) {
            return new RCConfigEntrepriseWindow(activity,windowManager);
        }

        @Override
        protected ConfigurationWindow getPreferencesWindow(Activity activity, ConfigurationWindowManager windowManager) {
            return new RCConfigPreferenceWindow(activity, windowManager);
        }

        @Override
        protected ConfigurationWindow getCatalogueWindow(Activity activity, ConfigurationWindowManager windowManager) {
            return new RCConfigCatalogueWindow(activity,windowManager);
        }

        @Override
        protected ConfigurationWindow getPeriphWindow(Activity activity, ConfigurationWindowManager windowManager) {
            return new ConfigPeriphWindow(activity, windowManager);
        }

        @Override
        protected ConfigurationWindow getCertificationWindow(Activity activity, ConfigurationWindowManager windowManager) {
            // Unlike the other windows, the certification window also takes its title resource.
            return new RCConfigCertificationWindow(activity, R.string.config_certification, windowManager);
        }

        @Override
        protected ConfigurationWindow getBadgesNFCLine(Activity activity, ConfigurationWindowManager windowManager) {
            return new ConfigBadgesNFCWindow(activity, windowManager);
        }

        /**
         * Sets result code 167 on this activity, so whichever activity started it for a result
         * sees that the catalogue changed.
         */
        @Override
        public void refreshAccueilCatalogue() {
            setResult(CONFIG_CATALOGUE_CHANGES_RESULT_CODE);
        }
    }

}
