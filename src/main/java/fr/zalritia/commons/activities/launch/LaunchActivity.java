/*
 * Decides at start-up where the app goes: a backup restore, the seller login, the home screen
 * (Panier), or a set of onboarding pages. onCreate checks the static restore flags first, then
 * whether an active profile exists, and only then loads profiles or starts onboarding. The
 * onboarding pages are the first launch, account creation with a free-account form, connection by
 * QR scan or typed identifiers, terminal choice and waiting for validation. These pages are inner
 * classes that draw into the shared viewContainer, which initContainer inflates. A page that
 * registers itself in currentPage receives the activity's back, pause and resume events.
 * launchManager carries account and connection state between pages, and progress is shared by the
 * steps of one restore.
 */
package fr.zalritia.commons.activities.launch;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.ProfileLauncher;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.RCActivity;
import fr.zalritia.commons.activities.configuration.DemoStartActivity;
import fr.zalritia.commons.activities.login.LoginActivity;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.activities.synchronisation.SynchronisationView;
import fr.zalritia.commons.compteLicense.CompteCreationView;
import fr.zalritia.commons.compteLicense.CompteErrorView;
import fr.zalritia.commons.compteLicense.CompteLaunchView;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.scanner.CameraScanner;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.launcher.ConnexionLayout;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.account.LMBCreateAccountTask;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appHealth.archives.backup.Sauvegardes;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.cache.EntrepriseCache;
import fr.zalritia.core.config.cache.UserCache;
import fr.zalritia.core.config.manager.RoverCashProfiles;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.connecteurs.esb2.LMBDaemonManager;
import fr.zalritia.core.connecteurs.esb2.event.PendingESBEventManager;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.interfaces.SimpleTextWatcher;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.process.restauration.LocalSave;
import fr.zalritia.core.process.restauration.SauvegardeRestoreProcess;
import fr.zalritia.core.process.restauration.SotiUtils;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LaunchActivity extends RCActivity implements LMBCreateAccountTask.OnCreateAccountResultListener, CompteLaunchView.OnClickLaunchView{

    public static final int REQUEST_USER_MODE_CHOICE = 693;

    public static final int RESPONSE_DEMO_MODE = 692;
    public static final int RESPONSE_NORMAL_MODE = 318;

    public static final int RESPONSE_NONE = 864;

    /**
     * Static, so it outlives this activity instance within the process; onCreate reads it and
     * restoreProcess resets it to false, so one raised flag triggers the restore flow once.
     */
    public static boolean restoreFlag = false;
    /**
     * Consumed once by onCreate: it is cleared before a restore-type local live save is queued, so
     * a second onCreate in the same process does not queue it again.
     */
    public static boolean restoreSaveFlag = false;

    /**
     * Put back into the container by onCompteValidation.onReturn after the account-creation view
     * reports a return.
     */
    protected View launchView;
    /**
     * Root layout inflated by initContainer; CreerCompte.onBackPressed sets it back as the content
     * view, and the terminal dropdown installs a touch listener on it while open.
     */
    private View launchLayout;
    /**
     * Null until initContainer runs; every page adds its views here. VersionGratuite sets it to
     * null on purpose so that initContainer inflates a fresh layout.
     */
    protected ViewGroup viewContainer;

    /**
     * Created by the file-pick listener's showWaiting; dismissWaiting, onSuccess, the confirmation
     * popup and restoreListener.onFail then reuse that same instance for the rest of the restore.
     */
    private LMBSVProgressHUD progress;

    private static final String FORCE_ENTREPRISE_CREATION = "force_entreprise_creation";

    /**
     * Read from the launch intent; when true, onboarding is shown even if profiles already exist.
     */
    protected boolean forceEntrepriseCreation;
    /**
     * Holds the account and connection state between the onboarding pages; onCreate creates it on
     * every path except the one that goes straight to goToNextPage.
     */
    protected LaunchManager launchManager;
    /**
     * The page that gets back, pause and resume events; FirstLaunch never sets it, so it keeps
     * whatever page was set before.
     */
    protected OnBoardingActivityListener currentPage;

    /**
     * Last listener of every restore chain in this class: success needs no action here, and a
     * failure hides the progress HUD if one exists and shows the error text.
     */
    private final PendingESBEventManager.PendingEventListener restoreListener = new PendingESBEventManager.PendingEventListener() {

        @Override
        public void onDone() {

        }

        @Override
        public void onFail(String error) {
            if (progress != null) {
                progress.dismiss();
            }
            MessagePopupNice.show(getActivity(), error);
        }
    };

    /**
     * OnBoarding
     */

    public static void open(Context context, boolean forceEntrepriseCreation){
        // The class to open comes from ActivityBridge rather than being fixed to LaunchActivity,
        // so the registered launch activity is the one started.
        Intent intent = new Intent(context, ActivityBridge.getInstance().getLaunchActivity());
        // The extra is written only when true; onCreate reads it with a default of false, so
        // leaving it out means the same as false.
        if(forceEntrepriseCreation){
            intent.putExtra(FORCE_ENTREPRISE_CREATION, true);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fade transition is set before super.onCreate so that it applies to this activity's
        // entrance.
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
        super.onCreate(savedInstanceState);
        Log_Dev.start.d(LaunchActivity.class, "onCreate", "Début de LaunchActivity");
        // Records a launch action carrying the current app version before any branching, so every
        // start is traced whatever path follows.
        new HistoriqueAction.LAUNCH_APP(RoverCashVariableInstance.ROVERCASH_VERSION.get()).trace();
        setOrientation();

        forceEntrepriseCreation = getIntent().getBooleanExtra(FORCE_ENTREPRISE_CREATION, false);

        // The flag is reset before the save is queued, so a re-entry of onCreate cannot queue the
        // same save twice.
        if(LaunchActivity.restoreSaveFlag){
            LaunchActivity.restoreSaveFlag = false;
            new PendingESBEventManager.save(Sauvegardes.ContentType.restore, Sauvegardes.Destination.local, Sauvegardes.SaveType.live).save();
        }

        // Priority order: a pending restore wins; otherwise an active profile goes straight on
        // unless creation is forced; otherwise profiles are loaded or onboarding begins.
        if(restoreFlag || SotiUtils.checkSotiRestore()){
            // getContentView returns null here; subclasses can override it to supply the view
            // shown while the restore runs.
            setContentView(getContentView());
            restoreProcess();
        }
        else if (!forceEntrepriseCreation && ProfileHolder.getActive() != null){
            goToNextPage();
        }
        else {
            // With no saved profile at all there is nothing to load, so onboarding starts at once.
            if(RoverCashProfiles.getAllProfiles(false).isEmpty()) {
                launchManager = new LaunchManager();
                startOnBoarding();
            }
            else {
                launchManager = new LaunchManager();
                // Connectors are stopped before the active profile is loaded, so none keeps
                // running against a profile that may change.
                ConnecteurManager.getInstance().stop();
                // The callback checks the profile list again once loading has finished;
                // forceEntrepriseCreation still sends the user to onboarding even when profiles
                // exist.
                LauncherListener listener =  new LauncherListener(this, ()-> {
                    if(RoverCashProfiles.getAllProfiles(Boolean.FALSE).isEmpty() || forceEntrepriseCreation) startOnBoarding();
                    else goToNextPage();
                });
                ProfileHolder.getInstance().loadActiveProfile(getActivity(), listener);
            }
        }
    }

    /**
     * Either restores from an archive already in place, or asks the user to pick a backup file,
     * whose result comes back through onActivityResult.
     */
    private void restoreProcess() {
        // Reset first, so a later onCreate does not enter the restore again whichever branch runs.
        restoreFlag = false;

        // An archive is present at RESTORE_FILE_PATH + ".zip": the SOTI marker is cleared, prepare
        // unpacks the archive, and only its onDone starts the real restore with replacement (true)
        // from restoreFolder; any failure goes to restoreListener.
        if (LocalSave.checkRestoreFile()){
            SotiUtils.clearSotiRestoreFile();
            PendingESBEventManager.PendingEventListener rootListener = new PendingESBEventManager.PendingEventListener() {
                @Override
                public void onDone() {
                    new SauvegardeRestoreProcess(getActivity(), SauvegardeRestoreProcess.restoreFolder, restoreListener).restaure(true);
                }

                @Override
                public void onFail(String error) {
                    restoreListener.onFail(error);
                }
            };

            SauvegardeRestoreProcess.prepare(getActivity(), LocalSave.RESTORE_FILE_PATH + ".zip", rootListener);

        }
        else {
            // No archive: a popup asks the user to select a restore file; validating it clears the
            // SOTI marker and opens the file picker handled in onActivityResult.
            MessagePopupNice popup = new MessagePopupNice(CommonsCore.getResourceString(getActivity(), R.string.select_file_restauration), CommonsCore.getResourceString(getActivity(), R.string.restore_save));
            popup.setOnValidateListener(new Runnable() {
                @Override
                public void run() {
                    SotiUtils.clearSotiRestoreFile();
                    LocalSave.startFindFile(getActivity());
                }
            });
            popup.show(this);
        }
    }

    protected void setOrientation() {
        // Tablet mode locks the sensor to landscape, any other mode to portrait; both still allow
        // the 180-degree flip.
        setRequestedOrientation(CommonsCore.isTabMode()?ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /*****************************************************************************
     **********************************ONBOARDING*********************************
     *****************************************************************************/

    protected void startOnBoarding(){
        // A non-blank stored email means an account was created but not yet validated, so
        // onboarding resumes on the waiting page; onTestFinished clears this preference.
        String currentEmail = CommonsCore.getPref("test_onboarding_email");
        initContainer();
        if(StringUtils.isNotBlank(currentEmail)){
            // The waiting page becomes currentPage; cancelling returns to FirstLaunch, and
            // completion runs onTestFinished, which restarts the app.
            currentPage = new AttenteValidation().start(getActivity(), viewContainer, launchManager,
                    onAnnulerCreationCompte, onTestFinished);
        }
        else{
            // The first-launch page is drawn into the container that initContainer has just
            // ensured.
            new FirstLaunch().start();
        }
    }

    protected void createLoginView(String testEmail) {
        // Connexion.start calls initContainer itself and registers itself as currentPage.
        Connexion connexion = new Connexion();
        connexion.start();
    }

    protected void goToNextPage(){
        // profile.isDemo() is called directly, so an active profile must already be set whenever
        // this method runs.
        RoverCashProfile profile = ProfileHolder.getInstance().getActiveProfile();
        // A demo profile is deselected, but the local variable still points to it for the LMB
        // check below.
        if(profile.isDemo()){
            ProfileHolder.getInstance().unselectActiveProfile();
        }
        // An LMB profile, or more than one saved profile, requires picking a seller, so the seller
        // login screen opens.
        if(profile.isLMBProfile() || RoverCashProfiles.getAllProfiles(false).size()  > 1){
            goToLoginVendeur();
        } else {
            // Reached only with zero or one saved profile, because more than one was handled
            // above; with exactly one, that profile is used.
            if (!RoverCashProfiles.getAllProfiles(false).isEmpty()) {
                profile = RoverCashProfiles.getAllProfiles(false).get(0);
                if(profile.isLMBProfile()){
                    onProfilLMB(profile);
                }
                else {
                    onProfilNoLMB(profile);
                }
            } else {
                // No profile is left, for example after the demo profile was deselected, so
                // onboarding starts again with a new LaunchManager.
                launchManager = new LaunchManager();
                startOnBoarding();
            }
        }
    }

    protected void onProfilLMB(RoverCashProfile profile){
        // The profile is made active first; the seller login opens only when activation reports
        // success.
        LauncherListener listener = new LauncherListener(this, this::goToLoginVendeur);
        ProfileHolder.getInstance().setProfileActive(getActivity(), profile, listener);
    }

    protected void onProfilNoLMB(RoverCashProfile profile) {
        // Created lazily because goToNextPage can be reached from onCreate's active-profile path,
        // which never creates it.
        if (launchManager == null) launchManager = new LaunchManager();
        // A validated account launches the profile and then the home screen; otherwise the
        // waiting-for-validation page is shown in the container.
        if (launchManager.hasValidAccount(profile)){
            profile.launchProfile(this, new LauncherListener(this, this::launchAccueil));
        }
        else {
            initContainer();
            currentPage = new AttenteValidation().start(getActivity(), viewContainer, launchManager,
                    onAnnulerCreationCompte, onTestFinished);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 11 restarts the application whatever the result code, and nothing else is
        // processed for it.
        if(requestCode == 11){
            CommonsCore.restartApp(getActivity());
            return;
        }

        // LocalSave consumes the file-pick result and reports through this listener; when it
        // returns false the result is not its own and goes to the superclass.
        if(!LocalSave.onActivityPickFileResult(this, requestCode, resultCode, data, new LocalSave.LoadFileListener() {
            @Override
            public void onFail(String errorMsg) {
                MessagePopupNice.show(getActivity(), errorMsg);
            }

            @Override
            public void showWaiting(String waitForMessage) {
                // A new HUD is built for each wait, replacing the reference that dismissWaiting,
                // onSuccess and restoreListener use later.
                progress = new LMBSVProgressHUD(getActivity());
                progress.setMessage(waitForMessage);
                progress.showInView();
            }

            @Override
            public void dismissWaiting() {
                progress.dismiss();
            }

            @Override
            public void onSuccess(String restoreFolderPath) {
                progress.dismiss();
                // Asks for confirmation before any restore from the unpacked folder starts.
                YesNoPopupNice popup = new YesNoPopupNice(CommonsCore.getResourceString(getActivity(), R.string.effectuer_procedure_restauration_save));
                popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean yes) {
                        // Outside debug mode with profiles present, only "yes" starts anything:
                        // the prepare step runs, then the restore with replacement. "No" closes
                        // the popup and nothing else happens.
                        if(!SauvegardeRestoreProcess.DEBUG_PROCESS && !RoverCashProfiles.getAllProfiles(false).isEmpty()){
                            if(yes) {
                                progress.setMessage("");
                                progress.showInView();
                                PendingESBEventManager.PendingEventListener rootListener = new PendingESBEventManager.PendingEventListener() {
                                    @Override
                                    public void onDone() {
                                        new SauvegardeRestoreProcess(getActivity(), SauvegardeRestoreProcess.restoreFolder, restoreListener).restaure(true);
                                    }

                                    @Override
                                    public void onFail(String error) {
                                        restoreListener.onFail(error);
                                    }
                                };
                                SauvegardeRestoreProcess.prepare(getActivity(), restoreFolderPath, rootListener);
                            }
                        }
                        else {
                            // In debug mode, or when no profile exists, both answers run prepare,
                            // and the answer is passed to restaure: with the debug labels
                            // "REMPLACER" means true and "OUVRIR" means false.
                            PendingESBEventManager.PendingEventListener rootListener = new PendingESBEventManager.PendingEventListener() {
                                @Override
                                public void onDone() {
                                    new SauvegardeRestoreProcess(getActivity(), SauvegardeRestoreProcess.restoreFolder, restoreListener).restaure(yes);
                                }

                                @Override
                                public void onFail(String error) {
                                    restoreListener.onFail(error);
                                }
                            };

                            SauvegardeRestoreProcess.prepare(getActivity(), restoreFolderPath, rootListener);
                        }
                    }
                });
                // The buttons are relabelled only in debug mode, where both answers start a
                // restore.
                if(SauvegardeRestoreProcess.DEBUG_PROCESS){
                    popup.setYesButtonText("REMPLACER");
                    popup.setNoButtonText("OUVRIR");
                }
                popup.show(getActivity());
            }
        })){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*****************************************************************************
     *********************************LAUNCH APP**********************************
     *****************************************************************************/

    protected void goToLoginVendeur(){
        // The activity finishes after opening the login screen, so Back does not return to the
        // launch screen.
        LoginActivity.open(this);
        finish();
    }

    protected void launchMain(){
        // Without a connected license on a non-demo profile, the first saved profile is activated
        // before the seller is chosen; get(0) requires at least one saved profile.
        if (!RoverCashLicense.getInstance().isLicenseConnected() && !ProfileHolder.isActiveProfileDemo()){
            RoverCashProfile profile = RoverCashProfiles.getAllProfiles(false).get(0);
            ProfileHolder.getInstance().setProfileActive(getActivity(), profile, new LauncherListener(this, () -> {
                List<LMBVendeur> listVendeurs = new ArrayList<>(UIFront.getListOf(new LMBSimpleSelect<>(LMBVendeur.class)));
                // The first seller returned by the query becomes the current one; an empty table
                // falls back to the admin seller built by initForAdmin.
                LMBVendeur vendeur = listVendeurs.isEmpty() ? LMBVendeur.ADMIN.initForAdmin() : listVendeurs.get(0);
                VendeurHolder.getInstance().setCurrentVendeur(vendeur);
                RoverCashLicense.manageDateConnection();
                launchAccueil();
            }));
        }
        else{
            List<LMBVendeur> listVendeurs = new ArrayList<>(UIFront.getListOf(new LMBSimpleSelect<>(LMBVendeur.class)));
            LMBVendeur vendeur = listVendeurs.isEmpty() ? LMBVendeur.ADMIN.initForAdmin() : listVendeurs.get(0);
            VendeurHolder.getInstance().setCurrentVendeur(vendeur);
            // This branch also clears the company caches for all profiles and the user cache, so
            // the home screen reloads them.
            EntrepriseCache.invalidateForAllProfiles();
            UserCache.getCache().invalidate();
            MappingManager instance = MappingManager.getInstance();
            // The stored connection count is read as a number and increased by one, for example 4
            // becomes 5; the first branch does not change it.
            int nbConnnection = instance.getVariableValue(RoverCashVariableInstance.PROFILE_NB_CONNECTION).intValue();
            instance.setVariableValue(RoverCashVariableInstance.PROFILE_NB_CONNECTION, nbConnnection + 1);
            RoverCashLicense.manageDateConnection();
            launchAccueil();
        }
    }

        /*****************************************************************************
         *********************************LISTENERS***********************************
         *****************************************************************************/

    @Override
    public void onCreerCompte() {
        // Account creation from this entry only shows an "available soon" message; no account is
        // created.
        MessagePopupNice messagePopupNice = new MessagePopupNice(getString(R.string.dispo_prochainement), "");
        messagePopupNice.show(this);
    }

    @Override
    public void onConnection() {
        // The container is emptied so the connection page replaces the current content instead of
        // stacking under it.
        viewContainer.removeAllViews();
        createLoginView("");
    }

    @Override
    public void onPoursuivre() {
        // Continuing goes through launchMain, which picks the seller and opens the home screen.
        launchMain();
    }

    @Override
    public void onModeDemo() {
        // Demo mode is handled by its own activity; this one stays in the back stack.
        startActivity(new Intent(this, DemoStartActivity.class));
    }

    @Override
    public boolean vendeurHasToBeLogged() {
        // False for this screen, because it runs before any seller is logged in.
        return false;
    }

    @Override
    protected boolean executeOnBackPressed() {
        // Back is forwarded to the current page, and true is returned in every case, including
        // when no page is set.
        if(currentPage != null){
            currentPage.onBackPressed();
        }
        return true;
    }
    @Override
    public void onPause() {
        super.onPause();
        // The current page is paused after the activity so it can release the camera, as Connexion
        // does.
        if(currentPage != null) currentPage.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(currentPage != null) currentPage.onResume();
    }

    @Override
    protected void onDestroy() {
        // The page reference is cleared so no page callback runs against a destroyed activity.
        currentPage = null;
        super.onDestroy();
    }

    private void askDeletion(final String url, final String code) {
        // Yes means keeping the current data, so launchSynchroLMB receives !yes as its delete
        // flag: yes gives false and no gives true.
        YesNoPopupNice popup = new YesNoPopupNice(getResources().getString(R.string.keep_datas_expl), getResources().getString(R.string.keep_current_datas));
        popup.setOnValidateListener(yes -> launchSynchroLMB(url, code, !yes));
        popup.setNoButtonText(getResources().getString(R.string.no));
        popup.show(this);
    }

    /**
     * Chooses whether synchronisation should wipe local data: with no active profile it does; with
     * one, it asks the user only if sales, articles or clients already exist.
     */
    protected void launch(final String url, final String code) {
        RoverCashProfile activeProfile = ProfileHolder.getInstance().getActiveProfile();
        if (activeProfile != null) {
            long countVentes = QueryExecutor.getCountOf("ventes");
            long countArticles = QueryExecutor.getCountOf("articles");
            long countClients = QueryExecutor.getCountOf("clients");

            // Example: counts 0, 3 and 0 fail this test, so askDeletion asks the user; 0, 0 and 0
            // delete without asking.
            if (countVentes == 0 && countArticles == 0 && countClients == 0) {
                launchSynchroLMB(url, code, true);
            }
            else {
                askDeletion(url, code);
            }
        }
        else launchSynchroLMB(url, code, true);
    }

    protected void launchSynchroLMB(final String url, final String code, boolean supprimer) {
        // Opens the synchronisation screen with the URL, the access code and the delete choice;
        // the last argument is false on this path.
        SynchronisationView.open(this, url, code, supprimer, false);
    }

    protected void launchAccueil() {
        // The activity finishes once the home screen opens, so Back does not bring the launch
        // screen back.
        Panier.open(this);
        finish();
    }

    @Override
    public void onFailNoConnection() {
        openViewFailNoConnnection();
    }

    @Override
    public void onFailEmailExisting() {
        openViewFailEmailExisting();
    }

    @Override
    public void onAccountCreated() {
        runOnUiThread(this::showSuccessView);
    }

    /**
     * Shows the creation-failed view inside the container; validating it clears the container and
     * shows the connection page again.
     */
    private void openViewFailNoConnnection() {
        runOnUiThread(() -> {
            CompteErrorView.OnErrorValidatedListener errorListener = ()-> {
                viewContainer.removeAllViews();
                createLoginView("");
            };
            new CompteErrorView(getLayoutInflater(), viewContainer, this,
                    getResources().getString(R.string.account_echec),
                    getResources().getString(R.string.account_echec_txt1) + "\n\n" + getResources().getString(R.string.account_echec_txt2),
                    getResources().getString(R.string.val),
                    errorListener)
                    .createView();
        });
    }

    /**
     * Same pattern as the no-connection error, with the existing-email texts and button label.
     */
    private void openViewFailEmailExisting() {
            runOnUiThread(() -> {
                CompteErrorView.OnErrorValidatedListener errorListener = ()-> {
                    viewContainer.removeAllViews();
                    createLoginView("");
                };
                new CompteErrorView(getLayoutInflater(), viewContainer, this,
                        getResources().getString(R.string.account_mail_existant),
                        getResources().getString(R.string.account_mail_existant_txt),
                        getResources().getString(R.string.account_mail_existant_btn),
                        errorListener)
                        .createView();
            });
    }

    /**
     * Replaces the container's content with the success view; its validate button calls
     * onCompteCreationSuccessful, which resets the connection count and runs launchMain.
     */
    protected void showSuccessView() {
        runOnUiThread(() -> {
            viewContainer.removeAllViews();
            LinearLayout viewSuccess = (LinearLayout) getLayoutInflater().inflate(R.layout.entreprise_creation_success_view, viewContainer, false);
            View btnValider = viewSuccess.findViewById(R.id.validate_creation);

            btnValider.setOnClickListener((v)->{
                onCompteValidation.onCompteCreationSuccessful();
            });
            viewContainer.addView(viewSuccess);
        });
    }

    /*****************************************************************************
     ************************************PAGES************************************
     *****************************************************************************/

    protected void initContainer(){
        // Inflates only once; a non-null container means the layout is already the content view,
        // so later calls do nothing unless viewContainer was set back to null.
        if(viewContainer == null){
            launchLayout = getLayoutInflater().inflate(R.layout.rc_launch_activity, null);
            launchLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_enter));
            // The left panel appears only in tablet mode; GONE on phones, so it takes no space.
            launchLayout.findViewById(R.id.left_view).setVisibility(CommonsCore.isTabMode()?View.VISIBLE:View.GONE);
            setContentView(launchLayout);
            // Looked up after setContentView, because findViewById searches the current content
            // view.
            viewContainer = findViewById(R.id.container);
        }
    }

    /**
     * Hook for subclasses to supply the view shown during a restore; this class returns null.
     */
    protected View getContentView() {
        return null;
    }

    /**
     * First onboarding page, added to the container, which must exist first, with three ways out:
     * connect, create an account, or open the demo.
     */
    public class FirstLaunch{

        public void start() {
            View firstLaunch = getLayoutInflater().inflate(R.layout.inscription, viewContainer, false);
            viewContainer.addView(firstLaunch);
            View btnNeutralWhite =  Appium.findView(firstLaunch, R.id.btn_connecter, Appium.AppiumId.DEMARRAGE_BTN_SE_CONNNECTER);
            btnNeutralWhite.setOnClickListener(new PerformedClickListener(Log_User.Element.LOGIN_SE_CONNECTER) {
                @Override
                public void performClick(View v) {
                    // The action runs 150 ms after the click, posted on the main looper, rather
                    // than inside the click callback itself.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onConnection();
                        }
                    }, 150);

                }
            });
            DisplayUtils.addRippleEffect(btnNeutralWhite);

            View btnCreerCompte = Appium.findView(firstLaunch, R.id.btn_creer_compte, Appium.AppiumId.DEMARRAGE_BTN_CREER_COMPTE);
            btnCreerCompte.setOnClickListener(new PerformedClickListener(Log_User.Element.LOGIN_CREATE_ACOUNT) {
                @Override
                public void performClick(View v) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onCreerCompte();
                        }
                    }, 150);

                }
            });
            DisplayUtils.addRippleEffect(R.color.gris_clair, btnCreerCompte);

            TextView txtDemo = firstLaunch.findViewById(R.id.txt_demo);
            // The underline is added by OR-ing the paint flag, so the flags already set on the
            // text view are kept.
            txtDemo.setPaintFlags(txtDemo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            txtDemo.setOnClickListener(new PerformedClickListener(Log_User.Element.LOGIN_ACCESS_DEMO) {
                @Override
                public void performClick(View v) {
                    startActivity(new Intent(getActivity(), DemoStartActivity.class));
                }
            });
            DisplayUtils.clickEffect(txtDemo);
        }
    }

    /**
     * Account-type choice page; unlike the other pages it replaces the whole content view with a
     * tablet or phone layout instead of drawing into the container.
     */
    public class CreerCompte implements OnBoardingActivityListener{

        public void start() {
            currentPage = this;
            // Inflated without a parent and then set as the content view, so viewContainer no
            // longer points into the visible layout.
            View creerCompte = getLayoutInflater().inflate(CommonsCore.isTabMode()? R.layout.creer_compte : R.layout.p_creer_compte, null);
            creerCompte.startAnimation(AnimationUtils.loadAnimation(LaunchActivity.this, R.anim.fade_enter));
            setContentView(creerCompte);

            findViewById(R.id.img_back_btn).setOnClickListener(v->{
                onBackPressed();
            });
            findViewById(R.id.txt_back_btn).setOnClickListener(v->{
                onBackPressed();
            });

            View btnGratuite = findViewById(R.id.btn_version_gratuite);
            btnGratuite.setOnClickListener(new PerformedClickListener(Log_User.Element.LAUNCHER_CLICK_GRATUIT) {
                @Override
                public void performClick(View v) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new VersionGratuite().start();
                        }
                    }, 150);

                }
            });
            DisplayUtils.addRippleEffect(btnGratuite);

            View btnPayante = findViewById(R.id.btn_version_payante);
            btnPayante.setOnClickListener(new PerformedClickListener(Log_User.Element.LAUNCHER_CLICK_PAYANT) {
                @Override
                public void performClick(View v) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The paid offer opens an external view, usually a browser, on the URL
                            // given by launchManager.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchManager.getUrlCreerComptePayant()));
                            startActivity(intent);
                        }
                    }, 150);

                }
            });
            DisplayUtils.addRippleEffect(btnPayante);

            currentPage = this;
        }

        @Override
        public void onBackPressed() {
            // Puts the shared launch layout back as the content view before FirstLaunch adds its
            // page to the container.
            setContentView(launchLayout);
            new FirstLaunch().start();
        }

        /**
         * Free-account form: company, last name, first name and email, with email the only
         * required field.
         */
        private class VersionGratuite {
            private View loading;

            private void start() {
                // Clearing the field makes initContainer inflate and set a new launch layout,
                // which replaces the CreerCompte view.
                viewContainer = null;
                initContainer();
                // Pan mode keeps the focused field visible without resizing the layout, and the
                // keyboard stays hidden until a field takes focus.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                View versionGratuite = getLayoutInflater().inflate(R.layout.creer_compte_gratuit, null);
                viewContainer.addView(versionGratuite);

                View layoutFelicitations = versionGratuite.findViewById(R.id.layout_felicitations);

                TextView inputEntreprise = versionGratuite.findViewById(R.id.input_entreprise);
                initInput(versionGratuite.findViewById(R.id.txt_entreprise), inputEntreprise);

                TextView inputNom = versionGratuite.findViewById(R.id.input_nom);
                initInput(versionGratuite.findViewById(R.id.txt_nom), inputNom);

                TextView inputPrenom = versionGratuite.findViewById(R.id.input_prenom);
                initInput(versionGratuite.findViewById(R.id.txt_prenom), inputPrenom);

                TextView inputEmail = versionGratuite.findViewById(R.id.input_email);
                initInput(versionGratuite.findViewById(R.id.txt_email), inputEmail);
                // Enter on the email field submits the form like the validate button; returning
                // false lets the default editor action still run.
                inputEmail.setOnEditorActionListener((v, actionId, event) -> {
                    if(KeyboardUtils.pressedEnter(actionId, event)){
                        onClickValider(inputEntreprise, inputNom, inputPrenom, inputEmail, layoutFelicitations);
                    }
                    return false;
                });

                TextView txtDejaCompte = versionGratuite.findViewById(R.id.txt_deja_compte);
                txtDejaCompte.setOnClickListener(new PerformedClickListener(Log_User.Element.ACOUNT_CREATION_CLICK_I_HAVE_ACCOUNT) {
                    @Override
                    public void performClick(View v) {
                        new Connexion().start();
                    }
                });
                txtDejaCompte.setPaintFlags(txtDejaCompte.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                View btnValider = versionGratuite.findViewById(R.id.btn_connecter);
                PerformedClickListener validerListener;
                btnValider.setOnClickListener(validerListener = new PerformedClickListener(Log_User.Element.ACOUNT_CREATION_VALIDATE) {
                    @Override
                    public void performClick(View v) {
                        onClickValider(inputEntreprise, inputNom, inputPrenom, inputEmail, layoutFelicitations);
                    }
                });
                DisplayUtils.addRippleEffect(btnValider);

                loading = versionGratuite.findViewById(R.id.loading);
            }

            /**
             * Ties a field to its label: the label becomes visible and the input bold once text is
             * present, and both revert when the field is emptied; INVISIBLE keeps the label's
             * space so the layout does not shift.
             */
            private void initInput(TextView txt, TextView input){
                input.addTextChangedListener(new SimpleTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        String currentStr = input.getText().toString();
                        txt.setVisibility(currentStr.isEmpty()? View.INVISIBLE : View.VISIBLE);
                        input.setTypeface(input.getTypeface(), currentStr.isEmpty()? Typeface.NORMAL : Typeface.BOLD);
                    }
                });
            }

            private void onClickValider(TextView inputEntreprise, TextView inputNom, TextView inputPrenom, TextView inputEmail, View layoutFelicitations){
                String entreprise = inputEntreprise.getText().toString();
                String nom = inputNom.getText().toString();
                String prenom = inputPrenom.getText().toString();
                String email = inputEmail.getText().toString();

                // Only the email is checked; the company and the names are sent even when empty.
                if(email.isEmpty()){
                    MessagePopupNice.show(getActivity(), getString(R.string.email_obligatoire));
                }
                else {
                    loading.setVisibility(View.VISIBLE);
                    // The loading view stays visible until the result arrives; both callbacks hide
                    // it again.
                    launchManager.creerCompteGratuit(getActivity(), entreprise, nom, prenom, email, new LaunchManager.ResultListener() {
                        @Override
                        public void onSuccess() {
                            loading.setVisibility(View.GONE);
                            layoutFelicitations.setVisibility(View.VISIBLE);

                            TextView txtFelicitations = layoutFelicitations.findViewById(R.id.txt_felicitations);
                            // The email is placed in the congratulations text, which is rendered
                            // as HTML.
                            String message = CommonsCore.getResourceString(getActivity(), R.string.texte_felicitations, email);
                            txtFelicitations.setText(Html.fromHtml(message));

                            // The congratulations stay on screen for 10 000 ms (10 seconds) before
                            // the waiting-for-validation page takes over the container.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    initContainer();
                                    currentPage = new AttenteValidation().start(getActivity(), viewContainer, launchManager,
                                            onAnnulerCreationCompte, onTestFinished);
                                }
                            }, 10000);
                        }

                        @Override
                        public void onError(String error) {
                            loading.setVisibility(View.GONE);
                            MessagePopupNice.show(getActivity(), error);
                        }
                    });
                }
            }
        }
    }

    /*****************************************************************************
     ***********************************CONNEXION*********************************
     *****************************************************************************/

    public class Connexion implements BarCodeListener, OnBoardingActivityListener {

        /**
         * Views of the connection layout, found once in start and shared by the scan, manual-entry
         * and terminal steps.
         */
        private View btnValider;
        private View scanLoading;
        private View layoutScan;
        private View layoutTerminal;
        private View layoutIdentifiants;
        private ViewGroup scanView;
        /**
         * Set only while a terminal dropdown exists; null checks elsewhere guard the time before
         * one is built.
         */
        private SpinnerTerminal spinnerTerminal;
        /**
         * Null until the camera callback delivers a scanner; pause and back close it only when
         * present.
         */
        private CameraScanner cameraScanner;
        private TextView txtDemarrer;

        public void start() {
            initContainer();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // ConnexionLayout reports the keyboard's back key through the callback set just below.
            ConnexionLayout connexion = (ConnexionLayout) getLayoutInflater().inflate(R.layout.connexion, viewContainer, false);
            connexion.setOnBackPressed(new Runnable() {
                @Override
                public void run() {
                    onKeyboardBackPressed();
                }
            });
            viewContainer.addView(connexion);

            layoutScan = connexion.findViewById(R.id.scroll_scan);
            txtDemarrer = connexion.findViewById(R.id.txt_demarrer);
            scanLoading = connexion.findViewById(R.id.scan_loading);
            scanView = connexion.findViewById(R.id.view_scan);
            layoutTerminal = connexion.findViewById(R.id.layout_terminal);
            btnValider = connexion.findViewById(R.id.btn_valider);
            DisplayUtils.addRippleEffect(btnValider);
            layoutIdentifiants = connexion.findViewById(R.id.layout_identifiants);

            View btnSaisie= connexion.findViewById(R.id.btn_saisir_identifiants);
            btnSaisie.setOnClickListener(new PerformedClickListener(Log_User.Element.LOGIN_SAISIR_IDENTIFIANT) {
                @Override
                public void performClick(View v) {

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pageSaisirIdentifiants();
                        }
                    }, 150);

                }
            });
            DisplayUtils.addRippleEffect(R.color.gris_clair ,btnSaisie);

            // Registered before scanning starts so that onPause can close the camera right away.
            currentPage = this;

            // A device with a camera starts by scanning a QR code; otherwise it goes straight to
            // typing the identifiers.
            if(CameraScanner.hasCamera(LaunchActivity.this)){
                startScan();
            }
            else{
                pageSaisirIdentifiants();
            }
        }

        private void onKeyboardBackPressed() {
            if(spinnerTerminal != null) spinnerTerminal.hideDropdown();
        }

        /**
         * ****************************************************************************
         * ********************************** SCAN ************************************
         * ****************************************************************************
         */

        private void startScan(){
            // The scan loader stays visible until the camera is ready; the result callback
            // switches to the UI thread before touching views, and the failure callback falls back
            // to manual entry.
            scanLoading.setVisibility(View.VISIBLE);

            ScannerUtils.getCameraScanner(getActivity(), CameraScanner.SCAN_MODE.View, this, new ScannerUtils.GetCameraListener() {
                @Override
                public void onResult(CameraScanner camera) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scanLoading.setVisibility(View.GONE);
                            cameraScanner = camera;
                            camera.setView(scanView);
                            camera.setCallListenerOnNull(false);
                            cameraScanner.start();
                        }
                    });
                }
            }, ()->{
                pageSaisirIdentifiants();
            });
        }

        @Override
        public void onBarCodeScanned(String code) {
            // The scanner is closed before parsing so no second code arrives while the connection
            // request runs.
            cameraScanner.closeScanner();
            scanLoading.setVisibility(View.VISIBLE);
            txtDemarrer.setVisibility(View.INVISIBLE);

            // The QR content is split into the identifier URL (first) and the access code
            // (second), which then go through the same check as typed values.
            Pair<String, String> infoFromQr = SynchronisationView.getInfosFromQrCode(code);
            onClickValider(infoFromQr.first, infoFromQr.second);
        }

        /**
         * Success moves on to the terminal step. Failure shows the error in red in place of the
         * start text, then scans again if camera permission is granted, or else switches to manual
         * entry.
         */
        private void onResultConnexion(boolean isSuccessful, String error) {
            if(isSuccessful){
                pageChooseTerminal();
            }
            else {
                scanLoading.setVisibility(View.GONE);
                txtDemarrer.setVisibility(View.VISIBLE);
                txtDemarrer.setText(error);
                txtDemarrer.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                if(AndroidUtils.hasPermissions(getActivity(), Manifest.permission.CAMERA)){
                    startScan();
                }
                else{
                    pageSaisirIdentifiants();
                }
            }
        }

        /**
         * ****************************************************************************
         * ****************************** CHOOSE TERMINAL *****************************
         * ****************************************************************************
         */

        private void pageChooseTerminal() {
            // From here the window resizes for the keyboard instead of panning.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                RoverCashProfile profile = RoverCashProfile.getActiveProfile();
                // A free account has no terminal to choose and goes through the non-LMB profile
                // path.
                if(launchManager.isCompteGratuit(profile)){
                    onProfilNoLMB(profile);
                }
                else {
                    layoutScan.setVisibility(View.GONE);
                    layoutIdentifiants.setVisibility(View.GONE);
                    // The scan and manual layouts are hidden first; if getTerminal returns null,
                    // nothing further happens here.
                    LaunchManager.Terminal item = launchManager.getTerminal();
                    if (item != null) {
                        String url = item.getUrl();
                        String codeAcces = item.getCode();

                        // The daemon is restarted before synchronisation opens with the chosen
                        // terminal's URL and code, with local data deleted (true).
                        LMBDaemonManager.getInstance().restart();
                        SynchronisationView.open(getActivity(), url, codeAcces, true, false);
                    }
                }
        }

        /**
         * Searchable dropdown for picking a terminal: a text filter rebuilds the item list, and
         * choosing an item updates the base text and closes the list.
         */
        private class SpinnerTerminal {

            private TextView txtBase;
            private View dropdownView;
            private ScrollView scrollContainer;
            private ViewGroup container;
            private List<LaunchManager.Terminal> terminaux;
            private LaunchManager.Terminal itemSelected;
            private TextView txtInput;
            private View logo;
            private View footer;

            private SpinnerTerminal(View spinner, List<LaunchManager.Terminal> terminaux) {
                this.terminaux = terminaux;
                // The first terminal is preselected, so the list must contain at least one item;
                // an empty list makes get(0) throw.
                this.itemSelected = terminaux.get(0);
                logo = viewContainer.findViewById(R.id.logo);
                footer = viewContainer.findViewById(R.id.txt_footer);
                txtBase = spinner.findViewById(R.id.spinner_base_text);

                dropdownView = viewContainer.findViewById(R.id.dropdown_spinner_terminal);
                spinner.setOnClickListener(new PerformedClickListener(Log_User.Element.LAUNCHER_CLICK_TO_DISPLAY_DROPDOWN) {
                    @Override
                    public void performClick(View v) {
                        displayDropdown();
                    }
                });

                update();
            }

            private LaunchManager.Terminal getTerminalSelected(){
                return itemSelected;
            }

            private void update(){
                txtBase.setText(itemSelected.toString());
            }

            private void displayDropdown() {
                // Acts as a toggle: a click while the list is open closes it.
                if (dropdownView.getVisibility() == View.VISIBLE) {
                    hideDropdown();
                } else {
                    dropdownView.setVisibility(View.VISIBLE);

                    // The focus and text listeners are attached only on the first opening, because
                    // txtInput stays set afterwards.
                    if (txtInput == null) {
                        txtInput = dropdownView.findViewById(R.id.txtInput);
                        txtInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                // While the search field has focus the logo and footer are hidden
                                // to make room; they return when focus leaves.
                                SpinnerTerminal.this.logo.setVisibility(hasFocus? View.GONE : View.VISIBLE);
                                SpinnerTerminal.this.footer.setVisibility(!hasFocus? View.VISIBLE : View.GONE);
                            }
                        });

                        txtInput.addTextChangedListener(new SimpleTextWatcher() {
                            @Override
                            public void afterTextChanged(Editable s) {
                                // Filtering is a case-sensitive substring match on each terminal's
                                // text; for example "se 2" keeps "Caisse 2" but "SE 2" does not,
                                // and an empty field shows the full list.
                                String value = txtInput.getText().toString();
                                if (value.isEmpty()) {
                                    updateList(terminaux);
                                } else {
                                    List<LaunchManager.Terminal> list = new ArrayList<>();
                                    for (LaunchManager.Terminal item : terminaux) {
                                        if (item.toString().contains(value)) {
                                            list.add(item);
                                        }
                                    }
                                    updateList(list);
                                }
                            }
                        });
                    }

                    // Any touch on the launch layout closes the dropdown and is consumed, until
                    // hideDropdown removes this listener.
                    launchLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            hideDropdown();
                            return true;
                        }
                    });

                    scrollContainer = dropdownView.findViewById(R.id.scrollContainer);
                    container = dropdownView.findViewById(R.id.container);

                    updateList(terminaux);
                }
            }

            private void updateList(List<LaunchManager.Terminal> list){
                // Rows are rebuilt from scratch on each call, so a filter never leaves stale rows
                // behind.
                container.removeAllViews();
                for (LaunchManager.Terminal item : list) {
                    View itemView = getLayoutInflater().inflate(R.layout.spinner_terminal_search_item, null);

                    TextView libelle = itemView.findViewById(R.id.txt_libelle);
                    libelle.setText(item.toString());

                    itemView.setOnClickListener(new PerformedClickListener(Log_User.Element.LAUNCHER_CLICK_TO_SELCT_TERMINAL, item.toString()) {
                        @Override
                        public void performClick(View v) {
                            itemSelected = item;
                            update();
                            hideDropdown();
                        }
                    });
                    DisplayUtils.addRippleEffect(R.color.gris_clair, itemView);

                    container.addView(itemView);
                }

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollContainer.getLayoutParams();
                // The scroll area shows at most four rows at 45 pixels each: 2 matches give 90, 7
                // matches give 180, and no match gives a height of 0.
                int nb = Math.min(4, list.size());
                params.height = nb * 45;
                scrollContainer.setLayoutParams(params);
            }

            private void hideDropdown() {
                dropdownView.setVisibility(View.GONE);
                // Removing the touch listener lets the launch layout receive touches normally
                // again.
                launchLayout.setOnTouchListener(null);
                onLoseFocus();
            }

            public void onLoseFocus() {
                logo.setVisibility(View.VISIBLE);
                footer.setVisibility(View.VISIBLE);
                // Clearing the text also fires the filter watcher, which restores the full list
                // for the next opening.
                if (txtInput != null) txtInput.setText("");
                KeyboardUtils.hideKeyboard(getActivity(), txtInput);
            }
        }

        /**
         * ****************************************************************************
         * ********************************* SAISIE ***********************************
         * ****************************************************************************
         */

        private void pageSaisirIdentifiants() {
            // Switches to manual entry. A full QR text pasted or scanned into the first field
            // submits by itself once both extracted parts are non-empty; otherwise the URL and
            // code are typed.
            layoutScan.setVisibility(View.GONE);

            layoutIdentifiants.setVisibility(View.VISIBLE);
            EditText edtQrCode = layoutIdentifiants.findViewById(R.id.edt_qr_code);
            edtQrCode.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    Pair<String, String> infosFromQr = SynchronisationView.getInfosFromQrCode(edtQrCode.getText().toString());
                    if(!infosFromQr.first.isEmpty() && !infosFromQr.second.isEmpty()){
                        onClickValider(infosFromQr.first, infosFromQr.second);
                    }
                }
            });

            EditText edtIdentifiantUrl = layoutIdentifiants.findViewById(R.id.edt_identifiant_url);
            EditText edtCodeAcces = layoutIdentifiants.findViewById(R.id.edt_code_acces);
            edtCodeAcces.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(KeyboardUtils.pressedEnter(actionId, event)){
                        onClickValider(edtIdentifiantUrl.getText().toString(), edtCodeAcces.getText().toString());
                    }
                    return false;
                }
            });

            View btnValider = layoutIdentifiants.findViewById(R.id.btn_valider_identifiants);
            btnValider.setOnClickListener(new PerformedClickListener(Log_User.Element.LOGIN_VALIDER_IDENTIFIANTS) {
                @Override
                public void performClick(View v) {
                    onClickValider(edtIdentifiantUrl.getText().toString(), edtCodeAcces.getText().toString());
                }
            });
            DisplayUtils.addRippleEffect(btnValider);
        }

        /**
         * Both values must be non-empty before a request is sent; when both are empty the URL
         * error is the one shown.
         */
        private void onClickValider(String idUrl, String codeAcces) {
            if(!idUrl.isEmpty() && !codeAcces.isEmpty()){
                View loading = viewContainer.findViewById(R.id.loading);
                loading.setVisibility(View.VISIBLE);

                launchManager.connexion(getActivity(), idUrl, codeAcces, new LaunchManager.ResultListener() {
                    @Override
                    public void onSuccess() {
                        loading.setVisibility(View.GONE);
                        onResultConnexion(true, null);
                    }

                    @Override
                    public void onError(String error) {
                        loading.setVisibility(View.GONE);
                        // The error appears both as a popup and, through onResultConnexion, in the
                        // start text; the scan may then restart.
                        MessagePopupNice.show(getActivity(), error);
                        onResultConnexion(false, error);
                    }
                });
            }
            else{
                String error;
                if(idUrl.isEmpty()){
                    error = CommonsCore.getResourceString(LaunchActivity.this, R.string.synchronisation_error_url_empty);
                }
                else{
                    error = CommonsCore.getResourceString(LaunchActivity.this, R.string.synchronisation_error_code_empty);
                }
                MessagePopupNice.show(getActivity(), error);
                onResultConnexion(false, error);
            }
        }

        /**ON BUTTON**/

        @Override
        public void onPause() {
            // Only the camera is released on pause; nothing reopens it on resume.
            if(cameraScanner != null) cameraScanner.closeScanner();
        }

        /**
         * Back steps inside the page first: from manual entry it returns to the scan layout
         * without restarting the camera, and from the scan layout it closes the camera and goes
         * back to FirstLaunch.
         */
        @Override
        public void onBackPressed() {
            scanLoading.setVisibility(View.GONE);
            txtDemarrer.setVisibility(View.INVISIBLE);
            if(spinnerTerminal != null && spinnerTerminal.dropdownView != null) spinnerTerminal.hideDropdown();
            if(layoutIdentifiants.getVisibility() == View.VISIBLE){
                layoutIdentifiants.setVisibility(View.GONE);
                layoutScan.setVisibility(View.VISIBLE);
            }
            else {
                if(cameraScanner != null) cameraScanner.closeScanner();
                viewContainer.removeAllViews();
                new FirstLaunch().start();
            }
        }
    }

/*****************************************************************************
 ****************************ONBOARDING_ACTIVITY******************************
 *****************************************************************************/

    public interface ChooseLaunch{
        /**
         * Action run once a profile has finished loading or activating.
         */
        void launch();
    }

    /**
     * Turns a successful ProfileLauncher run into a call of the given ChooseLaunch; messages are
     * ignored and no failure handling is added here.
     */
    public static class LauncherListener extends ProfileLauncher {

        private ChooseLaunch listener;

        public LauncherListener(Activity activity, ChooseLaunch listener) {
            super(activity);
            this.listener = listener;
        }

        @Override
        public void onSuccess() {
            listener.launch();
        }

        @Override
        public void onMessage(String message) {

        }
    }

    /**
     * Callbacks for the account-creation view: return restores launchView, failures reuse the
     * shared error views, and success continues into the app.
     */
    private final CompteCreationView.OnCompteValidation onCompteValidation = new CompteCreationView.OnCompteValidation() {
        @Override
        public void onReturn() {
            viewContainer.removeAllViews();
            viewContainer.addView(launchView);
        }

        @Override
        public void onFailNoConnection(CompteCreationView.CompteInfos infos) {
            openViewFailNoConnnection();
        }

        @Override
        public void onFailEmailExisting(CompteCreationView.CompteInfos infos) {
            openViewFailEmailExisting();
        }

        @Override
        public void onCompteCreationSuccessful() {
            MappingManager mappingManager = MappingManager.getInstance();
            // The connection count is reset to 0 before launchMain, whose second branch then
            // raises it to 1.
            mappingManager.setVariableValue(RoverCashVariableInstance.PROFILE_NB_CONNECTION, 0);
            launchMain();
        }
    };

    /**
     * Cancelling account creation goes back to the first-launch page, drawn into the existing
     * container.
     */
    protected Runnable onAnnulerCreationCompte = new Runnable() {
        @Override
        public void run() {
            new FirstLaunch().start();
        }
    };

    protected Runnable onTestFinished = new Runnable() {
        @Override
        public void run() {
            // The validation check counter and the stored test email are cleared, so the next
            // start no longer resumes on the waiting page.
            LaunchManager.checkValidationEmail = 0;
            CommonsCore.savePref("test_onboarding_email", null);

            MessagePopupNice popup = MessagePopupNice.show(getActivity(),
                    CommonsCore.getResourceString(getActivity(), R.string.onboarding_compte_cree),
                    CommonsCore.getResourceString(getActivity(), R.string.felicitations));
            // The app restarts only when the congratulations popup is dismissed, so the restart
            // picks up the newly validated account.
            popup.setOnDismissListener(new Runnable() {
                @Override
                public void run() {
                    CommonsCore.restartApp(getActivity());
                }
            });
        }
    };
}
