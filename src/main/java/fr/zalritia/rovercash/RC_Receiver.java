/*
 * Routes an incoming intent to one of three paths: a scanned code, a live local save, or a
 * restore. A code extra opens the home screen and then posts the code to RoverCashMessageService.
 * The save and restore paths depend on whether DatabaseMaster is open: they either act at once or
 * set a static LaunchActivity flag and restart the app. onActivityResult handles a picked backup
 * folder through LocalSave, asks for confirmation, then prepares and runs a restore. The progress
 * field is shared by the file-loading callbacks and restoreListener.
 */
package fr.zalritia.rovercash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.zalritia.commons.activities.launch.LaunchActivity;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appHealth.archives.backup.Sauvegardes;
import fr.zalritia.core.connecteurs.esb2.event.PendingESBEventManager;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.process.restauration.LocalSave;
import fr.zalritia.core.process.restauration.SauvegardeRestoreProcess;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;

public class RC_Receiver extends RCFragmentActivity {

    /**
     * Compared against intent.getAction(). The code extra is checked before either action, so an
     * intent carrying it always takes the code path.
     */
    private static final String SAUVEGARDE_ACTION = "fr.zalritia.action.SAUVEGARDE";
    private static final String RESTAURATION_ACTION = "fr.zalritia.action.RESTAURATION";
    private static final String CCM_INTENT_CODE = "ccm_code";
    private static final String DEBUG_RESTORATION_ACTION = "restoration_action";
    /**
     * actForSave receives these constant names as strings and parses them back with valueOf, so
     * the two uses must match.
     */
    enum RestoreActions {
        local_save, restore
    }

    private TextView libAction;
    private ProgressBar progressBar;
    /**
     * Created in showWaiting and then reused by dismissWaiting, onSuccess and restoreListener;
     * each showWaiting call replaces it.
     */
    private LMBSVProgressHUD progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dispatch runs before the log line. An intent that matches no branch gets no action and
        // no content view from this class.
        manageReceivedIntent();
        Log_Dev.general.i(getClass(), "onCreate", "something received : "+getIntent().toString());


    }

    /**
     * The first match wins: code extra, then the save action, then the restore action or the debug
     * extra.
     */
    private void manageReceivedIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra(CCM_INTENT_CODE)) {
            String code = intent.getStringExtra(CCM_INTENT_CODE);
            actForCCM(code);
        } else if(SAUVEGARDE_ACTION.equals(intent.getAction())){
            actForSave(RestoreActions.local_save.name());
        } else if (RESTAURATION_ACTION.equals(intent.getAction()) || intent.hasExtra(DEBUG_RESTORATION_ACTION)) {
            actForSave(RestoreActions.restore.name());
        }
    }
    private void actForCCM(String qrCode){
        initView();

        // With no current seller, the app restarts and the code is dropped.
        if(VendeurHolder.getInstance().isNull()){
            CommonsCore.restartApp(this);
        } else {
            // The target class comes from ActivityBridge. This activity finishes right after
            // starting it.
            Intent intent = new Intent(this, ActivityBridge.getInstance().getAccueilActivityClass());
            startRCFragmentActivity(intent);
            finish();
            // Hands the scanned code over once the home screen is up
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // what is CCM_QR_CODE and obj is the scanned code. The message's target is a
                    // fresh main-looper handler.
                    Message opening_card_msg = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.CCM_QR_CODE, qrCode);
                    RoverCashMessageService.getInstance().post(opening_card_msg);
                }
            }, 1000);
        }
    }

    /**
     * Checked and reset in onResume. When it is true, resuming opens the home screen and finishes
     * this activity.
     */
    boolean canOpenAccueil = false;
    private void actForSave(String actionStr){
        try {
            // An unknown name makes valueOf throw IllegalArgumentException, which the catch below
            // swallows, so nothing happens.
            RestoreActions actions = RestoreActions.valueOf(actionStr);
            if(actions == RestoreActions.local_save){
                // With the database open, a live local save of restore content is written and the
                // app closes. Otherwise restoreSaveFlag is set and the app restarts, leaving
                // LaunchActivity to act on it.
                if(DatabaseMaster.getInstance().isOpen()){
                    Log_Dev.maintenance.i(getClass(), "actForSave", "Sauvegarde demandé via intent : "+ getIntent().toString());
                    new PendingESBEventManager.save(Sauvegardes.ContentType.restore, Sauvegardes.Destination.local, Sauvegardes.SaveType.live).save();
                    CommonsCore.closeApp(this, true);
                } else {
                    Log_Dev.maintenance.i(getClass(), "actForSave", "Restauration de sauvegarde demandé via intent : "+ getIntent().toString());
                    LaunchActivity.restoreSaveFlag = true;
                    CommonsCore.restartApp(this);
                }
            } else if(actions == RestoreActions.restore){
                // The flag is set in both cases, but the restart happens only when the database is
                // open. When it is closed, the flag simply stays set.
                LaunchActivity.restoreFlag = true;
                if(DatabaseMaster.getInstance().isOpen()){
                    CommonsCore.restartApp(this);
                }
            }
        } catch (IllegalArgumentException e) {
            return;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityPickFileResult returns true when it handled the result; only a false return
        // falls through to super.
        if (!LocalSave.onActivityPickFileResult(this, requestCode, resultCode, data, new LocalSave.LoadFileListener() {
            @Override
            public void onFail(String message) {
                MessagePopupNice.show(getActivity(), message);
            }

            @Override
            public void showWaiting(String message) {
                progress = new LMBSVProgressHUD(getActivity());
                progress.setMessage(message);
                progress.showInView();
            }

            @Override
            public void dismissWaiting() {
                progress.dismiss();
            }

            @Override
            public void onSuccess(String folderPath) {
                progress.dismiss();
                // The popup answer decides what happens to the loaded folder.
                YesNoPopupNice nice = new YesNoPopupNice(CommonsCore.getResourceString(getActivity(), R.string.effectuer_procedure_restauration_save));
                nice.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(final boolean yes) {
                        // In debug mode both answers run a restore: prepare first, then build a
                        // SauvegardeRestoreProcess on restoreFolder and pass yes to restaure.
                        // Outside debug mode only yes triggers prepare, with restoreListener, and
                        // no does nothing.
                        if(SauvegardeRestoreProcess.DEBUG_PROCESS){
                            progress.showInView();
                            SauvegardeRestoreProcess.prepare(getActivity(), folderPath, new PendingESBEventManager.PendingEventListener() {
                                @Override
                                public void onDone() {
                                    SauvegardeRestoreProcess process = new SauvegardeRestoreProcess(getActivity(), SauvegardeRestoreProcess.restoreFolder, restoreListener);
                                    process.restaure(yes);
                                }

                                @Override
                                public void onFail(String message) {
                                    restoreListener.onFail(message);
                                }
                            });
                        } else if(yes){
                            progress.setMessage("");
                            progress.showInView();
                            SauvegardeRestoreProcess.prepare(getActivity(), folderPath, restoreListener);
                        }
                    }
                });
                // In debug mode the yes button reads REMPLACER and the no button OUVRIR, matching
                // the yes flag passed to restaure above.
                if(SauvegardeRestoreProcess.DEBUG_PROCESS) {
                    nice.setYesButtonText("REMPLACER");
                    nice.setNoButtonText("OUVRIR");
                }
                nice.show(getActivity());
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shared failure handler: it dismisses the HUD and shows the message. onDone is left empty.
     */
    private final PendingESBEventManager.PendingEventListener restoreListener = new PendingESBEventManager.PendingEventListener() {

        @Override
        public void onFail(String message) {
            progress.dismiss();
            MessagePopupNice.show(getActivity(), message);
        }

        @Override
        public void onDone() {

        }
    };

    /**
     * Used only by the code path. It forces the progress bar visible with WRAP_CONTENT height and
     * shows the search text.
     */
    private void initView(){
        setContentView(R.layout.receiver_activity);

        libAction = findViewById(R.id.waitloadingtextview);
        progressBar = findViewById(R.id.progressBar1);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
        progressBar.setVisibility(View.VISIBLE);
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        progressBar.setLayoutParams(params);
        libAction.setText(R.string.recherche_commande);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(canOpenAccueil) {
            // Reset before opening, so a later resume does not open the home screen a second time.
            canOpenAccueil = false;
            AccueilActivity.open(this);
            finish();
        }
    }
}
