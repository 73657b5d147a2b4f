/*
 * Runs an Android activity that links the app to a remote account and synchronises it. It gets a
 * URL and a code from intent extras, from a dialog the user types into, or from a scanned QR code,
 * then checks the network and the input and asks for read/write permissions. After that it
 * branches on the user's choice: either a profile synchronisation that a subclass starts, or a
 * data synchronisation of the current profile. The fields url, code, choice,
 * deleteProfileOnSuccess, progressHUD and showErrorPopup are shared state that dialogs and task
 * callbacks read and write along the way. Failures lead back to the dialog or finish the activity,
 * and success restarts the app. The nested LMBSynchronisationView supplies concrete tasks and a
 * circular animated progress window.
 */
package fr.zalritia.commons.activities.synchronisation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.account.LMBMatchClientTask;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.config.manager.LMBVersionning;
import fr.zalritia.core.connecteurs.esb2.LMBDaemonManager;
import fr.zalritia.core.connecteurs.esb2.config.ApiInitTask;
import fr.zalritia.core.connecteurs.esb2.config.LMBProfileSynchronisationTask;
import fr.zalritia.core.connecteurs.esb2.config.LMBSynchronisationTask;
import fr.zalritia.core.connecteurs.esb2.config.NewAppData;
import fr.zalritia.core.connecteurs.esb2.config.SynchronizeRCDatasTask;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.images.BitmapUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;
import fr.zalritia.tpe.ui.AnimatedGifDrawable;
import fr.zalritia.tpe.utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Not itself a View: it drives the given Activity, and the activity must call onCreate before any
 * dialog or task runs, because onCreate inflates the layout that later steps use.
 */
public abstract class SynchronisationView {


    /**
     * Extra keys written by the five-argument open and read back by initURL, so both sides must
     * keep the same strings.
     */
    private static final String APP_URL = "app_url";
    private static final String APP_CODE = "app_code";
    private static final String REINSTALL = "reinstall";
    private static final String DELETE_CURRENT = "delete_current";
    /**
     * Passed as the request code to startActivityForResult by the five-argument open.
     */
    public static final int RESULT_CODE = 11;

    protected Activity activity;
    private View view;
    /**
     * Created in demarrer on each attempt and ended in ProfileSynchroListener.onSyncFinished, so a
     * synchronisation must start through demarrer.
     */
    private Log_Kpi logKpi;
    /**
     * Created once in the constructor and handed by subclasses to the profile synchronisation
     * task, so every profile callback reaches ProfileSynchroListener.
     */
    protected LMBProfileSynchronisationTask.ProfileSynchronisationListener profileSynchronisationListener;

    /**
     * synchroNewLMB and eraseActual both lead to startSynchro, eraseActual with
     * deleteProfileOnSuccess forced to true; synchroRC leads to synchronizedActual instead.
     */
    protected enum UserChoice {
        synchroNewLMB,
        eraseActual,
        synchroRC
    }

    /**
     * Stays at this default when URL and code come from the intent or the active profile is LMB,
     * because askUserChoices is then never shown.
     */
    protected UserChoice choice = UserChoice.synchroNewLMB;
    /**
     * Start empty and are overwritten by intent extras, the dialog fields or a scanned QR code,
     * then read when building NewAppData.
     */
    protected String url = "", code = "";
    /**
     * Last popup opened by showError. It is dismissed before a new error popup opens, so errors do
     * not stack.
     */
    protected MessagePopupNice showErrorPopup = null;
    /**
     * Forwarded to the profile task. It is set from the DELETE_CURRENT extra, which open names
     * ineffacable, or forced on by the eraseActual choice.
     */
    protected boolean deleteProfileOnSuccess = false;
    protected boolean isReinstall = false;
    /**
     * Makes showSuccessMsg run at most once, even if onStarting is reported again.
     */
    private boolean isPopupShowed = false;

    public SynchronisationView(Activity activity) {
        this.activity = activity;
        profileSynchronisationListener = new ProfileSynchroListener();
    }

    /**
     * When url and code are both non-blank, initURL starts synchronising at once and shows no
     * dialog.
     */
    public static void open(Activity activity, String url, String code, boolean ineffacable, boolean isReinstall) {
        Intent intent = new Intent(activity, ActivityBridge.getInstance().getSynchroActivity());
        intent.putExtra(APP_URL, url);
        intent.putExtra(APP_CODE, code);
        intent.putExtra(DELETE_CURRENT, ineffacable);
        intent.putExtra(REINSTALL, isReinstall);
        activity.startActivityForResult(intent, RESULT_CODE);
    }

    /**
     * Passes no extras, so initURL falls through to initPopup and the user is asked for the data.
     */
    public static void open(Activity activity) {
        Intent intent = new Intent(activity, ActivityBridge.getInstance().getSynchroActivity());
        RCFragmentActivity.startActivityWithFadeOut(activity, intent);
    }

    /**
     * initLayout must come first: it sets the view field that demarrer uses to hide the keyboard,
     * and initURL may call demarrer right away.
     */
    public void onCreate() {
        initLayout();
        initURL();
    }

    private void initLayout() {
        // Tablet mode locks landscape and other devices lock portrait, both following the sensor.
        if (CommonsCore.isTabMode()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        LayoutInflater inflater = activity.getLayoutInflater();
        view = inflater.inflate(getLayoutID(), null, false);
        activity.setContentView(view);
        // A non-positive id means the subclass wants no background, so the view is left as
        // inflated.
        if (getBackgroundID() > 0) {
            activity.findViewById(R.id.background_sync).setBackgroundResource(getBackgroundID());
        }
    }

    /**
     * Delegates so that subclasses override only getLayoutTabID, as LMBSynchronisationView does.
     */
    protected int getLayoutID() {
        return getLayoutTabID();
    }

    protected int getLayoutTabID() {
        return R.layout.synchronize_app_activity;
    }

    protected abstract int getBackgroundID();

    protected void initURL() {
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {
            // A missing key gives null, which StringUtils.isNotBlank treats as blank, so the
            // dialog path is taken.
            url = (String) extras.get(APP_URL);
            code = (String) extras.get(APP_CODE);
            // getBoolean returns false when the key is absent, so the plain open leaves both flags
            // off.
            deleteProfileOnSuccess = extras.getBoolean(DELETE_CURRENT);
            isReinstall = extras.getBoolean(REINSTALL);

            if (StringUtils.isNotBlank(url) && StringUtils.isNotBlank(code)) {
                // Runs demarrer on the UI thread because it shows toasts and dialogs; the return
                // below skips initPopup.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        demarrer();
                    }
                });
                return;
            }
        }

        initPopup();
    }

    protected void initPopup() {
        // With an active LMB profile the choice dialog is skipped and the default synchroNewLMB is
        // kept.
        if (ProfileHolder.isActiveProfileLMB()) {
            choice = UserChoice.synchroNewLMB;
            showUrlPopup();
        } else {
            askUserChoices();
        }
    }

    protected int getResLayoutPopup() {
        return CommonsCore.isTabMode() ? R.layout.popup_synchro_compte : R.layout.p_popup_synchro_compte;
    }
    /**
     * Both are rebuilt on each showUrlPopup call, so closePopup only dismisses the most recent
     * dialog.
     */
    private AlertDialog urlPopup;
    private View popupView;
    protected void showUrlPopup() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(getResLayoutPopup(), null, false);
        urlPopup = new AlertDialog.Builder(activity).create();
        urlPopup.setView(popupView, 0, 0, 0, 0);
        // Not cancelable, so the dialog is left only through the cross, validate or a successful
        // scan.
        urlPopup.setCancelable(false);
        final EditText tvUrl = (EditText) popupView.findViewById(R.id.app_url),
                tvCode = (EditText) popupView.findViewById(R.id.app_code);
        // Prefilled with the current values, so reopening the dialog after an error keeps what was
        // typed.
        tvUrl.setText(url);
        tvCode.setText(code);

        // The cross abandons the whole setup: it closes the dialog and finishes the activity.
        popupView.findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(activity, SynchronisationView.this.popupView);
                closePopup();
                finishClickCross();
            }
        });


        // The dialog stays open here, because demarrer closes it only once network and input
        // checks pass; a failed check shows only a toast.
        popupView.findViewById(R.id.validate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                url = tvUrl.getText().toString();
                code = tvCode.getText().toString();
                demarrer();
            }
        });

        popupView.findViewById(R.id.scan_qr_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(activity, view);
                ScannerUtils.startCamera(activity, new BarCodeListener() {
                    // The scanner may report more than once; the first barcode holding a URL and a
                    // code wins and later ones are ignored. Unreadable barcodes leave the flag
                    // false so the user can try again.
                    private boolean scanned = false;

                    @Override
                    public void onBarCodeScanned(String barcode) {
                        KeyboardUtils.hideKeyboard(activity, popupView);
                        if (scanned) {
                            return;
                        }
                        // Gives two empty strings for anything that is not JSON with both keys,
                        // and the test below rejects that.
                        Pair<String, String> url_code = SynchronisationView.getInfosFromQrCode(barcode);
                        if (!url_code.first.isEmpty() && !url_code.second.isEmpty()) {
                            url = url_code.first;
                            code = url_code.second;
                            tvUrl.setText(url);
                            tvCode.setText(code);
                            demarrer();
                            scanned = true;
                        }
                    }
                });
            }
        });
        // Tags the fields and the button with Appium ids so automated UI tests can find them.
        Appium.setId(tvUrl, Appium.AppiumId.CONFIG_SYNCHRO_URL);
        Appium.setId(tvCode, Appium.AppiumId.CONFIG_SYNCHRO_CODE);
        Appium.setId(popupView.findViewById(R.id.validate), Appium.AppiumId.CONFIG_SYNCHRO_BUTTON_VALIDER);
        urlPopup.show();
    }

    /**
     * Both buttons carry the same label and differ only by their explanations: "no" picks
     * eraseActual, "yes" picks synchroRC, and both then open the URL dialog. Closing the popup
     * finishes the activity.
     */
    private void askUserChoices() {
        YesNoPopupNice popupNice = new YesNoPopupNice(activity.getResources().getString(R.string.synchronisation_title));
        popupNice.setYesButtonText(activity.getResources().getString(R.string.val));
        popupNice.setNoButtonText(activity.getResources().getString(R.string.val));
        popupNice.addNoExplanation(activity.getResources().getString(R.string.synchronization_no_title), activity.getResources().getString(R.string.synchronization_no_explanation));
        popupNice.addYesExplanation(activity.getResources().getString(R.string.synchronization_yes_title), activity.getResources().getString(R.string.synchronization_yes_explanation));
        popupNice.setOnCloseListener(new Runnable() {
            @Override
            public void run() {
                finishClickCross();
            }
        });
        popupNice.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean isNo) {
                if (isNo) {
                    choice = UserChoice.eraseActual;
                } else {
                    choice = UserChoice.synchroRC;
                }
                showUrlPopup();
            }
        });
        popupNice.show(activity);
    }

    private void finishClickCross() {
        activity.finish();
    }

    /**
     * Checks network, then blank input, and on either failure only shows a toast. On success it
     * closes the dialog and hands over to checkVersion.
     */
    private void demarrer() {
        logKpi = new Log_Kpi(Log_Kpi.KpiMetrics.SYNCHRO_INITIALE);
        KeyboardUtils.hideKeyboard(activity, view);
        KeyboardUtils.hideKeyboard(activity, popupView);
        if (!CommonsCore.isNetworkAvailable(activity)) {
            Toast.makeText(activity, activity.getResources().getString(R.string.no_internet_connexion), Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isBlank(url) || StringUtils.isBlank(code)) {
            Toast.makeText(activity, activity.getResources().getString(R.string.error_empty), Toast.LENGTH_SHORT).show();
        } else {
            // When the debug flag is on, a host that carries neither known domain gets the first
            // one appended, so "shop" becomes "shop.saas-host.example".
            if (DebugHolder.DEBUG.get() && StringUtils.isNotBlank(url) && !url.contains(".saas-host.example")&& !url.contains(".retail-client.example")) {
                url += ".saas-host.example";
            }
            closePopup();
            checkVersion();
        }
    }

    /**
     * Hook that the base passes straight through. An override must end by calling
     * onEndCheckVersion, or the flow stops here.
     */
    protected void checkVersion() {
        onEndCheckVersion();
    }

    protected void onEndCheckVersion() {
        registerPermission();
    }

    /**
     * Set in registerPermission. ProfileSynchroListener checks it for null, while the
     * synchronizedActual callbacks rely on registerPermission having set it.
     */
    private LMBSVProgressHUD progressHUD;

    /**
     * Dismissing is guarded because urlPopup is null when the flow started from intent extras and
     * no dialog was ever built.
     */
    private void closePopup() {
        try {
            urlPopup.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * On s'assure que l'application a bien les droits
     */
    private void registerPermission() {
        // The progress HUD stays up across the permission request and is dismissed by whichever
        // callback ends the attempt.
        progressHUD = new LMBSVProgressHUD(activity, activity.getResources().getString(R.string.authentification_progress), true);
        progressHUD.postShowWithRetry(3);

        // Every path from here passes the same NO_PARAM value to startSynchro.
        final ApiInitTask.ForceInitParam param = ApiInitTask.ForceInitParam.NO_PARAM;
        AndroidUtils.requestPermissions(activity, new ActivityRequestPermissions.OnPermissionsResult() {
            @Override
            public void onPermissionsGranted() {
                if (choice == UserChoice.synchroNewLMB) {
                    startSynchro(param);
                } else {
                    if (choice == UserChoice.eraseActual) {
                        deleteProfileOnSuccess = true;
                        startSynchro(param);
                    } else {
                        synchronizedActual();
                    }
                }
            }

            @Override
            public void onPermissionsRefused() {
                // On refusal only the HUD goes away; no dialog is reopened and no task runs.
                progressHUD.dismiss();
            }
        }, AndroidUtils.getReadAndWritePermissions());
    }

    /**
     * Used only for the synchroRC choice: it synchronises data of the current profile through a
     * task the subclass builds from url and code.
     */
    private void synchronizedActual() {
        progressHUD.setMessage(activity.getResources().getString(R.string.authentification_progress));

        SynchronizeRCDatasTask _syncRcTask = getSynchronizeDataTask(new SynchronizeRCDatasTask.OnSynchronizeToLMB() {
            @Override
            public void onPreExecute() {
                progressHUD.showInView();
            }

            // Success shows the message once, and that message restarts the app when it is
            // validated or closed.
            @Override
            public void onStarting() {
                progressHUD.dismiss();
                if (!isPopupShowed) showSuccessMsg();
                isPopupShowed = true;
            }

            // Both failure variants reuse showError, so the user can retry from the prefilled URL
            // dialog or give up.
            @Override
            public void onInitFailed() {
                progressHUD.dismiss();
                showError(activity.getResources().getString(R.string.config_mandatory_title), activity.getResources().getString(R.string.config_mandatory_error));
            }

            @Override
            public void onInitFailed(String messageError) {
                progressHUD.dismiss();
                showError(activity.getResources().getString(R.string.config_mandatory_title), messageError);
            }

            @Override
            public void onLMBVersionIncompatible(LMBVersionning.Version actual, LMBVersionning.Version min) {
                progressHUD.dismiss();
                showLmbIncompatibleError(actual, min);
            }
        });
        _syncRcTask.execute();
    }

    protected abstract SynchronizeRCDatasTask getSynchronizeDataTask(SynchronizeRCDatasTask.OnSynchronizeToLMB listener);

    protected abstract void startSynchro(ApiInitTask.ForceInitParam param);

    /**
     * The text shows the app version and the server version; the minimum server version only goes
     * to the developer log. The text resource is chosen by RCCommons.isRoverCash(). This popup is
     * not stored in showErrorPopup, and validating or closing it returns to askUserChoices.
     */
    private void showLmbIncompatibleError(LMBVersionning.Version actual, LMBVersionning.Version min) {

        if (showErrorPopup != null) {
            showErrorPopup.dismiss();
        }
        String message;
        if (RCCommons.isRoverCash()) {
            Log_Dev.general.w(this.getClass(), "showLmbIncompatibleError", "La version RC " + CommonsCore.getRoverCashVersionWithoutBuildNumber() + " est incompatible avec la version LMB " + actual.toString() + ". Il faut au minimum une version LMB " + min.toString());
            message = activity.getResources().getString(R.string.rc_edi_lmb_incompatible_new,
                    CommonsCore.getRoverCashVersionWithoutBuildNumber(),
                    actual.toString());
        } else {
            Log_Dev.general.w(this.getClass(), "showLmbIncompatibleError", "La version AK " + CommonsCore.getRoverCashVersionWithoutBuildNumber() + " est incompatible avec la version LMB " + actual.toString() + ". Il faut au minimum une version LMB " + min.toString());
            message = activity.getResources().getString(R.string.ak_edi_lmb_incompatible_new,
                    CommonsCore.getRoverCashVersionWithoutBuildNumber(),
                    actual.toString());
        }

        // Html.fromHtml collapses raw line breaks, so both "\n" and "\r\n" become "<br>"; for
        // example "a\r\nb" renders as two lines.
        message = message.replaceAll("(?:\n|\r\n)", "<br>");
        MessagePopupNice popup = new MessagePopupNice(Html.fromHtml(message), activity.getResources().getString(R.string.rc_edi_config_error));
        popup.setOnValidateListener(new MessagePopupNice.OnMessagePopupValidatedListener() {
            @Override
            public void onValidated() {
                askUserChoices();
            }
        });
        popup.setOnCloseListener(new MessagePopupNice.OnMessagePopupCloseListener() {
            @Override
            public void onClose() {
                askUserChoices();
            }
        });
        popup.show(activity);
    }

    /**
     * Validating and closing both restart the app, so the new data is picked up from a fresh
     * start.
     */
    private void showSuccessMsg() {
        MessagePopupNice popup = new MessagePopupNice(
                activity.getResources().getString(R.string.rc_edi_synchronising),
                activity.getResources().getString(R.string.rc_edi_success),
                activity.getResources().getString(R.string.val)
        );
        popup.setOnCloseListener(new MessagePopupNice.OnMessagePopupCloseListener() {
            @Override
            public void onClose() {
                CommonsCore.restartApp(activity);
            }
        });
        popup.setOnValidateListener(new MessagePopupNice.OnMessagePopupValidatedListener() {
            @Override
            public void onValidated() {
                CommonsCore.restartApp(activity);
            }
        });
        popup.show(activity);
    }

    /**
     * Hook used by ProfileSynchroListener; subclasses can override it to change how init failures
     * are shown.
     */
    protected void showErrorInitFailed(String message) {
        showError(activity.getResources().getString(R.string.config_mandatory_title), message);
    }

    /**
     * Closing gives up and finishes the activity; validating reopens the URL dialog with the
     * values that failed. The popup is kept so the next error can dismiss it.
     */
    private void showError(String title, String message) {
        if (showErrorPopup != null) {
            showErrorPopup.dismiss();
        }
        MessagePopupNice popup = new MessagePopupNice(message, title);
        popup.setOnCloseListener(new MessagePopupNice.OnMessagePopupCloseListener() {
            @Override
            public void onClose() {
                finishClickCross();
            }
        });
        popup.setOnValidateListener(new MessagePopupNice.OnMessagePopupValidatedListener() {
            @Override
            public void onValidated() {
                showUrlPopup();
            }
        });
        popup.show(activity);
        showErrorPopup = popup;
    }

    /**
     * The base restarts at once; LMBSynchronisationView overrides this to run a match-client task
     * first.
     */
    protected void onFinished() {
        CommonsCore.restartApp(activity);
    }

    /**
     * Expects a JSON object with "url" and "code", so {"url":"a","code":"b"} gives ("a","b").
     * Invalid JSON or a missing key throws inside the try and leaves ("","").
     */
    public static Pair<String, String> getInfosFromQrCode(String textQrCode) {
        Pair<String, String> resultat = new Pair<>("", "");
        try {
            JSONObject jModule = new JSONObject(textQrCode);
            resultat = new Pair<>(jModule.getString("url"), jModule.getString("code"));
        } catch (Exception e) {
        }
        return resultat;
    }

    /**
     * Driven by ProfileSynchroListener in this order: show on onLoadingDatabase, initMaxes with
     * the total, updateProgression with counts, and setDatabaseLoaded at the end.
     */
    public interface ISynchronisingWindow {
        void show();

        void initMaxes(int maxes);

        void updateProgression(int nb);

        void setDatabaseLoaded();
    }

    protected abstract ISynchronisingWindow createSynchronisingTabWindow();

    /**
     * The window is created only in onLoadingDatabase, so the later progress callbacks rely on
     * that callback coming first.
     */
    private class ProfileSynchroListener implements LMBProfileSynchronisationTask.ProfileSynchronisationListener {
        private ISynchronisingWindow window;

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onProfileCreated(RoverCashProfile profile) {
        }

        /**
         * The message is chosen by precedence: a string resource named SYNCHRO_INIT_FAILED_<code>,
         * then the server message, then the generic error. For example, code 404 with no such
         * resource and message "m" shows "m (CODE 404)"; a code of 0 or less adds no suffix.
         */
        @Override
        public void onInitFailed(int httpCode, String errorMessage) {
            if (progressHUD != null) progressHUD.dismiss();
            String msg = null;

            if (errorMessage == null) {
                msg = activity.getResources().getString(R.string.config_mandatory_error);
            } else {
                msg = errorMessage;
            }
            String translate = CommonsCore.getResourceString(activity, "SYNCHRO_INIT_FAILED_" + httpCode);
            if (!StringUtils.isBlank(translate)) {
                msg = translate;
            }
            showErrorInitFailed(msg + (httpCode > 0 ? " (CODE " + httpCode + ")" : ""));
        }

        @Override
        public void onFailed() {
            if (progressHUD != null) progressHUD.dismiss();
            showError(activity.getResources().getString(R.string.config_mandatory_title), activity.getResources().getString(R.string.config_mandatory_error));
        }

        @Override
        public void onLMBVersionIncompatible(LMBVersionning.Version actual, LMBVersionning.Version min) {
            if (progressHUD != null) progressHUD.dismiss();
            showLmbIncompatibleError(actual, min);
        }

        @Override
        public void onLoadingDatabase() {
            // The HUD gives way to the full progress window once the database starts loading.
            if (progressHUD != null) progressHUD.dismiss();
            window = createSynchronisingTabWindow();
            window.show();
        }

        @Override
        public void manageSyncValues(final int nbToSend) {
            // The window is updated on the UI thread, like the other window calls below.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    window.initMaxes(nbToSend);
                }
            });
        }

        @Override
        public void manageReceivedValues(final int nb) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    window.updateProgression(nb);
                }
            });
        }

        @Override
        public void onDatabaseLoaded() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    window.setDatabaseLoaded();
                }
            });
        }

        /**
         * Ends the KPI timer started in demarrer, both through the instance and by metric, and
         * stops the daemon manager before onFinished restarts or continues.
         */
        @Override
        public void onSyncFinished() {
            logKpi.end();
            Log_Kpi.end(Log_Kpi.KpiMetrics.SYNCHRO_INITIALE);
            LMBDaemonManager.getInstance().stop();
            onFinished();
        }
    }

    /**
     * Concrete flow: it builds NewAppData from url, code, getCodeApplication and isReinstall, and
     * shows the circular progress window; subclasses give the logo, the application code and the
     * synchronisation task.
     */
    public abstract static class LMBSynchronisationView extends SynchronisationView {
        protected abstract int getLogoResID();
        private AnimatedGifDrawable animation;
        private ImageView loading;

        public LMBSynchronisationView(Activity activity) {
            this(activity, false);
        }
        public LMBSynchronisationView(Activity activity, final boolean isForceLicenceFonctionnalite) {
            super(activity);
            this.isForceLicenceFonctionnalite = isForceLicenceFonctionnalite;
            // The loading GIF is prepared from a classpath resource. Frames reach the loading
            // image only after ProgressAnimation sets it, and when the GIF is ready the stored
            // animation also releases the waiting progress thread.
            AnimatedGifDrawable.prepareAnim(this.getClass().getResourceAsStream("/animations/synchro_loading_min.gif"), 50, new AnimatedGifDrawable.Listener() {
                @Override
                public void update(Drawable drawable) {
                    if (loading != null) {
                        loading.postInvalidate();
                        loading.setImageDrawable(drawable);
                    }
                }

                @Override
                public void ready(AnimatedGifDrawable animation) {
                    update(animation);
                    LMBSynchronisationView.this.animation = animation;
                    LMBSynchronisationView.this.animation.start();
                }
            });
        }

        @Override
        protected void startSynchro(ApiInitTask.ForceInitParam param) {
            // The anonymous subclass routes the profile task's second stage into the subclass's
            // createSynchronisationTask and passes on the licence flag given at construction.
            LMBProfileSynchronisationTask task = new LMBProfileSynchronisationTask(activity,
                    new NewAppData(url, code, getCodeApplication(), isReinstall),
                    deleteProfileOnSuccess,param, profileSynchronisationListener) {
                @Override
                protected void launchSynchronisationTask(LMBVersionning.Version LMBVersion, RoverCashProfile profile, JSONObject infosCompte, LMBSynchronisationTask.SynchronisationListener synchronisationListener) {
                    LMBSynchronisationTask task = createSynchronisationTask(LMBVersion, profile, infosCompte, synchronisationListener);
                    task.startSynchro(isForceLicenceFonctionnalite);
                }
            };
            task.execute();
        }

        /**
         * Captured in the constructor and read only when the synchronisation task is started.
         */
        private boolean isForceLicenceFonctionnalite;

        protected abstract LMBSynchronisationTask createSynchronisationTask(LMBVersionning.Version LMBVersion, RoverCashProfile profile, JSONObject infosCompte, LMBSynchronisationTask.SynchronisationListener syncListener);

        @Override
        protected int getLayoutTabID() {
            return R.layout.lmb_synchronize_app_activity;
        }

        /**
         * Uses the same NewAppData fields as startSynchro, so both choices talk to the same
         * account.
         */
        @Override
        protected SynchronizeRCDatasTask getSynchronizeDataTask(SynchronizeRCDatasTask.OnSynchronizeToLMB listener) {
            return new SynchronizeRCDatasTask(activity, new NewAppData(url, code, getCodeApplication(), isReinstall), listener);
        }

        @Override
        protected ISynchronisingWindow createSynchronisingTabWindow() {
            return new SynchronisingWindow();
        }

        @Override
        protected void onFinished() {
            // Waits 1000 ms on the main looper, then matches the client. The app restarts whatever
            // result comes back; the result is only logged.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    executeMatchClientTask();
                }
            }, 1000);
        }

        private void executeMatchClientTask() {
            LMBMatchClientTask task = new LMBMatchClientTask(new GetResponse<LMBMatchClientTask.ApiResult>() {
                @Override
                public void onResponse(LMBMatchClientTask.ApiResult result) {
                    Log_Dev.general.i(SynchronisationView.class,"executeMatchClientTask",result.name());
                    CommonsCore.restartApp(activity);
                }
            });
            task.execute();
        }

        protected abstract NewAppData.CODE_APPLICATION getCodeApplication();

        /**
         * Looks its views up in the activity's content view, so it works only after initLayout; it
         * is created in onLoadingDatabase. max starts at 1 so the percentage is defined before
         * initMaxes runs.
         */
        private class SynchronisingWindow implements ISynchronisingWindow {
            private View layout;
            private float nb = 0;
            private float max = 1;
            private ImageView imgCircle;
            /**
             * The estimate is only printed to standard error and does not drive the display.
             */
            private DateUtils.TimeEstimator estimator = new DateUtils.TimeEstimator();
            private ProgressAnimation progress;

            public SynchronisingWindow() {
                layout = activity.findViewById(R.id.layout);
                View progressView = layout.findViewById(R.id.progressAnim);
                progress = new ProgressAnimation(progressView);
                imgCircle = (ImageView) layout.findViewById(R.id.circle);


                //Assign logo
                if (getLogoResID() > 0) {
                    ((ImageView) layout.findViewById(R.id.imgLogo)).setImageResource(getLogoResID());
                }

                //Create progression circle
                createBitmapCircle();
            }

            /**
             * Create the progression circle form 3 bitmap circles
             */
            private void createBitmapCircle() {
                // A full white ring sits under two half rings, gray from 90 and black from 270,
                // each over 180 degrees; the thread below then spins the merged image.
                Bitmap bmpBlanc = BitmapUtils.createHalfCircleStroke(400, 36, 0, 360, Color.WHITE);
                Bitmap bmpPart1 = BitmapUtils.createHalfCircleStroke(400, 28, 90, 180, Color.GRAY);
                Bitmap bmpPart2 = BitmapUtils.createHalfCircleStroke(400, 28, 270, 180, Color.BLACK);
                imgCircle.setImageBitmap(BitmapUtils.mergeBitmaps(bmpBlanc, bmpPart1, bmpPart2));

                // Every 10 ms the ring turns 3 degrees, so a full turn takes about 1.2 s. It stops
                // when the activity is finishing or destroyed, or once nb reaches max.
                Utils.ThreadUtils.createAndStart(SynchronisationView.class, "createBitmapCircle", new Runnable() {
                    @Override
                    public void run() {
                        float rotation = 0f;
                        while (!activity.isDestroyed() && !activity.isFinishing()) {
                            final float _rotation = rotation;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgCircle.setRotation(_rotation);
                                }
                            });
                            Utils.sleep(10);
                            // Steps of 3 modulo 360 keep rotation in 0..357, so the values 90 and
                            // 270 are both reached exactly.
                            rotation = (rotation + 3) % 360;
                            // After completion the loop waits for a resting angle: up to 90 the
                            // window is [90,270] and only 90 fits, and above 90 the window is
                            // [270,270], so the ring stops at 90 or 270.
                            if (nb >= max) {
                                float crit = 90;
                                if (rotation > 90)
                                    crit = 270;
                                if (rotation <= 270 && rotation >= crit)
                                    break;
                            }
                        }
                    }
                });
            }

            @Override
            public void show() {
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void initMaxes(int maxes) {
                max = maxes;
            }

            /**
             * Counts of zero or less are ignored. The percentage is nb*100/max, so 30 of 120 gives
             * 25; setProgress ignores values that do not rise. Reaching max swaps the texts to the
             * finished and restart messages.
             */
            @Override
            public void updateProgression(int _nb) {

                if (_nb <= 0) {
                    return;
                }
                estimator.start();
                estimator.estimate(_nb, (int) max);
                System.err.println(DateUtils.TimeEstimator.toString(estimator.remains()));

                nb = _nb;
                progress.setProgress((nb * 100) / max);

                if (nb >= max) {
                    try {
                        ((TextView) layout.findViewById(R.id.txtSynchro)).setText(R.string.synchro_termine);
                        ((TextView) layout.findViewById(R.id.txtMessage)).setText(R.string.application_restart);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void setDatabaseLoaded() {

            }

            /**
             * Shows progress by sliding an image up inside its frame. One worker thread moves the
             * displayed value by 1 every 100 ms toward the target, capped at 100.
             */
            private class ProgressAnimation {

                private ImageView view;

                /**
                 * progress is the value on screen; newProgress is the target, which only rises.
                 */
                private float progress = 0;
                private float newProgress = 0;
                private Thread threadProgress;
                private FrameLayout.LayoutParams params;

                private ProgressAnimation(View view) {
                    this.view = (ImageView) view;
                    params = (FrameLayout.LayoutParams) this.view.getLayoutParams();
                    // Making this image the loading target lets GIF frames from the constructor's
                    // listener draw into the progress bar.
                    loading = this.view;
                    // Starts with a 20 percent target so the bar moves before the first real count
                    // arrives.
                    setProgress(20f);
                }

                /**
                 * Synchronized with the thread's exit check, so a target raised while the thread
                 * is ending is either seen by its loop or starts a new thread.
                 */
                public synchronized void setProgress(final float _progress) {
                    if (_progress <= newProgress) {
                        return;
                    }
                    newProgress = _progress;

                    if (threadProgress == null) {
                        threadProgress = Utils.ThreadUtils.createAndStart(SynchronisationView.class, "setProgress", new Runnable() {
                            @Override
                            public void run() {
                                // The bar does not move until the GIF animation is ready; it polls
                                // every 200 ms.
                                while (animation == null) {
                                    Utils.sleep(200);
                                }
                                while (true) {
                                    while (progress < 100 && progress < newProgress) {
                                        progress += 1;
                                        displayProgress(progress);
                                        Utils.sleep(100);
                                    }
                                    // Checked again under the lock: if setProgress raised the
                                    // target after the inner loop stopped, the outer loop goes on
                                    // instead of exiting.
                                    synchronized (ProgressAnimation.this) {
                                        if (progress >= 100 || progress >= newProgress) {
                                            threadProgress = null;
                                            return;
                                        }
                                    }
                                }
                            }
                        });
                    }
                }

                private void displayProgress(final float progress) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The top margin is the part of the height not yet filled, so with a
                            // height of 200 and progress 25 the image is 50 tall on screen and the
                            // margin is 150.
                            float dim = progress * params.height / 100;
                            params.setMargins(0, (int) (params.height - dim), 0, 0);
                            view.setLayoutParams(params);
                        }
                    });
                }
            }
        }
    }
}
