/*
 * Base activity for the app's screens: it applies the chosen locale to the context, checks on
 * creation and restart that the database and active profile are there (restarting the app if not),
 * and keeps itself registered as the application's current activity while in the foreground.
 * Lifecycle, result, back and intent callbacks are passed on to registered ActivityListeners. On
 * resume it connects two message handlers to the app's message services and turns their messages
 * into popups, toasts, reprints, notifications, bulk syncs and pending events. On pause the
 * regular handler is unregistered. Subclass layouts are nested in a shared wrapper by
 * setContentView, which therefore has to be called after onCreate has inflated that wrapper.
 * Static helpers merge extras when starting activities, and EventHolder queues one-shot runnables
 * that run the next time a given activity class resumes.
 */
package fr.zalritia.commons.ui;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ProcessLifecycleOwner;

import fr.zalritia.commons.AbstractApplication;
import fr.zalritia.commons.AppLifecycleObserver;
import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.SCOFonctionnalities;
import fr.zalritia.commons.activities.Accueil;
import fr.zalritia.commons.activities.configuration.DemoStartActivity;
import fr.zalritia.commons.activities.encaissement.displayDatas.Encaissement;
import fr.zalritia.commons.activities.login.LoginActivity;
import fr.zalritia.commons.activities.venteEdition.PackEditionActivity;
import fr.zalritia.commons.afficheur.AfficheurManager;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.PopUpPrintEmulator;
import fr.zalritia.commons.popup.PopUpUploadArchive;
import fr.zalritia.commons.popup.communication.EchecSavePopup;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.ProgressionMessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.popup.popupView.PopupView;
import fr.zalritia.commons.popup.print.EchecImpressionPopup;
import fr.zalritia.commons.process.CCM_CommandeProcess;
import fr.zalritia.commons.process.amProcess.AMInterraction.AMPopupsManager;
import fr.zalritia.commons.utils.AddTPEProcess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.GL.SSO.ServiceSSO;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.PopupDatas;
import fr.zalritia.core.SauvegardeReceiver;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appHealth.archives.AppArchiveManager;
import fr.zalritia.core.appHealth.archives.ArchivesTables;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.bulk.BulkManager;
import fr.zalritia.core.connecteurs.esb2.event.PendingESBEventManager;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.demoManager.DemoConfigManager;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.display.RoverCashLanguage;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageImportantService;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.logger.Log_interne_api;
import fr.zalritia.core.marketPlace.modules.knox.LMBKioskActivator;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.model.histo.LMBBonPreparationEvent;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.monnayeur.MonnayeurModel;
import fr.zalritia.core.msr.MSRManager;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.notifications.AppNotification;
import fr.zalritia.core.notifications.AppNotificationManager;
import fr.zalritia.core.notifications.NotificationHeaderIntents;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.printers.LMBEmulatorTicketPrinter;
import fr.zalritia.core.printer.wrappers.LMBWrapperQueue;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.AccordsToAsk;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.Utils;
import fr.zalritia.core.utils.activity.ActivityListenable;
import fr.zalritia.core.utils.activity.ActivityListener;
import fr.zalritia.tpe.operationResult.OperationResult;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import nfc.NFC;

/**
 * Subclasses change behaviour by overriding the protected hooks (SCO checks, pending-event
 * handling, back handling, notification view, refresh callbacks) rather than the lifecycle
 * methods, several of which are final.
 */
public abstract class RCFragmentActivity extends AppCompatActivity implements fr.zalritia.core.utils.activity.ActivityListenable, NFC.ActivityListenable, ComponentCallbacks2{

    /**
     * Inflated at the end of onCreate; it stays null before that, so setContentView can only be
     * used after super.onCreate has returned.
     */
    private ViewGroup baseLayout;
    /**
     * Holds the view last passed to setContentView, so the next call can remove it from baseLayout
     * before adding the new one.
     */
    protected ViewGroup mainLayout;
    /**
     * Created on the first addActivityListener and set back to null in onDestroy. New listeners go
     * in at index 0, so the most recently added one is asked first. Copy-on-write lets a listener
     * remove itself while a dispatch loop is iterating.
     */
    private CopyOnWriteArrayList<ActivityListener> listeners;
    /**
     * Non-null while the synchronisation progress popup is open; startBulkProcess reuses it
     * instead of opening a second one, and the bulk end callback dismisses it and resets it to
     * null.
     */
    private ProgressionMessagePopupNice bulkPopup;
    private static final String CALLER_ACTIVITY_CLASS = "caller_activity_class";

    /**
     * Static and therefore shared by every instance, so a print-failure popup created on one
     * screen can be shown again by whichever activity resumes next. Both popup callbacks reset it
     * to null.
     */
    static WeakReference<EchecImpressionPopup> Wpopup;
    /**
     * Per-instance flag that stops onResume from showing the Wpopup popup a second time on this
     * activity until one of the popup's callbacks resets it.
     */
    private boolean popupDisplayed = false;

    /**
     * initScanError only attaches its watcher when this is non-null at the moment it runs. The
     * call at the end of onCreate happens before a subclass's own onCreate body, so a subclass
     * that assigns the field later has to call initScanError again.
     */
    protected EditText edtScanError;
    /**
     * Created on the first onResume and kept for the activity's lifetime. It is registered with
     * RoverCashMessageService on each resume and unregistered on each pause.
     */
    private RCFragmentActivityHandler mRCHandler;
    /**
     * Also created on the first onResume. It is handed to RoverCashMessageImportantService on
     * every resume and only passed to that service's onDestroy when the activity is destroyed, not
     * on pause.
     */
    private RCFragmentActivityImportantHandler mRCImportantHandler;

    /**
     * Static FIFO of encoded tickets waiting for the emulator popup, shared by all activities. The
     * head is shown, and it is removed when its popup ends.
     */
    static List<String> ticketsEmulatorPrinter = new ArrayList<>();
    /**
     * Created once per process by the first onCreate. The null check keeps later activities from
     * attaching a second observer to ProcessLifecycleOwner.
     */
    private static AppLifecycleObserver appLifecycleObserver;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied before ViewPump wraps the context, so every resource the activity
        // loads, including during inflation, comes from the chosen language.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(updateResources(newBase)));
    }

    /**
     * Also sets the JVM default Locale, so locale-dependent formatting elsewhere follows the
     * chosen language. The returned context carries a configuration with that locale.
     */
    private static Context updateResources(Context context) {
        Locale locale = RoverCashLanguage.getCurrentLocale();
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        conf.setLocale(locale);

        return context.createConfigurationContext(conf);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events produced by MSRManager's reader are consumed here (true), so they never reach
        // the focused view or text field.
        if (MSRManager.isFromMSR(event)){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Relance l'application si la base de données ou le profil actif nécessaires ne sont pas disponibles
     * @return true si l'application a été relancée
     * */
    protected boolean restartIf(){
        // && binds tighter than ||, so this reads (seller required and (no database or no
        // profile)) or (database required and no database). In demo mode both hooks return false
        // by default: nothing restarts, checkVendeur is skipped and the method returns false.
        if(vendeurHasToBeLogged() && (DatabaseMaster.getInstance().isActiveDatabaseNull() || ProfileHolder.getActive() == null)
                || bddHasToBeOpenned() && DatabaseMaster.getInstance().isActiveDatabaseNull() ){
            Log_Dev.general.w(getClass(), "restartIf", "Redémarrage de l'application");
            // Each condition is re-evaluated only to build the text attached to the recorded
            // exception.
            String trace = "";
            trace += "vendeur => "+vendeurHasToBeLogged()+"\n";
            trace += "active bdd & profile +> "+ (DatabaseMaster.getInstance().isActiveDatabaseNull() || ProfileHolder.getActive() == null)+"\n";
            trace += "bdd ouverture => "+ bddHasToBeOpenned()+"\n";
            trace += "bdd active => "+ DatabaseMaster.getInstance().isActiveDatabaseNull();
            CrashlyticsUtils.recordException(new Exception("Redémarrage volontaire de RC à cause de la base de donnée. Trace :\n"+ trace));
            // Callers use the true result to skip their own setup: onCreate skips the theme and AM
            // listening, and onRestart skips the SCO handling.
            CommonsCore.restartApp(this);
            AbstractApplication.hasBeenStop = true;
            return true;
        }
        else if(vendeurHasToBeLogged()){
            // The seller check is asynchronous; only a false answer from ServiceSSO leads to
            // actDisconnection, a true answer does nothing.
            checkVendeur();
        }
        return false;
    }

    /**
     * True only outside demo mode and outside the SCO template. It also drives the SSO unlog
     * listener in onResume and onPause, and bddHasToBeOpenned by default.
     */
    public boolean vendeurHasToBeLogged(){
        return !RoverCashConfig.isDemoModeActivated() && ! ApplicationTemplate.isSCO();
    }
    /**
     * Overridable so a screen can require the database without requiring a logged seller, or the
     * reverse.
     */
    protected boolean bddHasToBeOpenned() {return vendeurHasToBeLogged();}

    private void checkVendeur(){
        ServiceSSO.getService().checkVendeur(new GetResponse<Boolean>() {
            @Override
            public void onResponse(Boolean checkVendeur) {
                // The callback may run after this activity has left the foreground; it still acts
                // on this instance.
                if(!checkVendeur){
                    Log_Dev.general.i(RCFragmentActivity.this.getClass(), "checkVendeur", "Launch actDisconnection------------------");
                    actDisconnection();
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        Log_Dev.activity.i(getClass(), "onRestart", "hash : " + hashCode());

        super.onRestart();
        // The SCO reconciliation runs only when restartIf did not restart the app, the MODE_SCO
        // variable is on, and this activity has not opted out through careAboutSCO.
        if(!restartIf()) {
            //Retour au SCO
            if (RoverCashVariableInstance.MODE_SCO.get() && careAboutSCO()) {
                // Updates the SCO mode from this activity's own SCO status. The caller label is
                // the simple class name plus "#onRestart".
                ApplicationTemplate.updateSCOMode(isSCOActivity(), getClass().getSimpleName()+"#onRestart");
                // SCO mode is on but this is a regular screen: restart the SCO screen, falling
                // back to the login screen when SCOFonctionnalities.start reports false.
                if (ApplicationTemplate.isSCO() && !isSCOActivity()) {
                    if (!SCOFonctionnalities.start(this)) {
                        Log_Dev.sco.i(getClass(), "onRestart", "Le SCO est actif, mais on ne peut le relancer: on lance login");
                        LoginActivity.open(this, false);
                    }
                } else if (isSCOActivity() && !ApplicationTemplate.isSCO()) {
                    Log_Dev.sco.i(getClass(), "onRestart", "Le SCO n'est pas actif, mais l'activité si: on ferme le SCO");
                    SCOFonctionnalities.leaveSCO(this);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log_Dev.activity.i(getClass(), "onCreate", "hash : " + hashCode() + " - " + savedInstanceState);
        AbstractApplication application = (AbstractApplication) getApplicationContext();
        // Registered as current activity before anything else, so code run by restartIf and the
        // later steps can find it through the application.
        application.setCurrentActivity(this);
        if (appLifecycleObserver == null) {
            appLifecycleObserver = new AppLifecycleObserver();
            ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver);
        }
        // The theme is applied before super.onCreate because Android needs it set before the
        // activity creates its views. A restart in progress skips both the theme and AM listening.
        if(!restartIf()) {
            initializeTheme();
            initAMListening();
        }
        super.onCreate(savedInstanceState);
        Accueil.onStart(this);
        Resources resources = getResources();
        // Language setup is redone only when the resources' locale differs from the one
        // RoverCashLanguage holds.
        if(!resources.getConfiguration().locale.equals(RoverCashLanguage.getCurrentLocale())){
            RoverCashLanguage.initForSelectedLanguage(this);
        }

        // Shows the head of the queued emulator tickets. showBitMap returns early if an emulator
        // popup is already open, so this does not open a second one.
        if(ticketsEmulatorPrinter.size() > 0) {
            showBitMap(ticketsEmulatorPrinter.get(0));
        }

        // Inflated with no parent and attachToRoot false, so the wrapper stays detached until
        // setContentView hands it to the superclass.
        baseLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_fragment_activity, null, false);
        initScanError();
    }

    /**
     * Si l'interface possède un EditText invisible nommé edtScanError (TextView::setInputType(InputType.TYPE_NULL))
     * Tout les caractères tapé dans cet EditText correspond à des scans non gérés.
     * Ici on affiche un message d'erreur à chaque saisie
     */
    protected void initScanError(){
        if(edtScanError != null){
            // onTextChanged fires on every change, including deletions, so each keystroke routed
            // into this hidden field produces its own toast. The text itself is never cleared.
            edtScanError.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    RCToast.makeText(RCFragmentActivity.this, CommonsCore.getResourceString(RCFragmentActivity.this, R.string.message_erreur_scan));
                }
                @Override
                public void afterTextChanged(Editable editable) {}
            });

        }
    }

    /**
     * Example: the queue is empty and "A" arrives. "A" is queued, no ticket is open, so it is
     * shown. "B" then arrives; it is queued, but getEncoded is non-null, so the method returns.
     * When the popup ends with "A", "A" is removed and showBitMap("B") runs. contains stops "B"
     * being queued twice, and "B" is shown.
     */
    protected void showBitMap(String encoded) {
        if(!ticketsEmulatorPrinter.contains(encoded)) {
            ticketsEmulatorPrinter.add(encoded);
        }
        // The static encoded value doubles as the "a ticket is open" marker. It is set just below
        // and cleared only in popupEnded, which is what lets a single ticket be shown at a time.
        if(LMBEmulatorTicketPrinter.EmulatorPrinterUtils.getEncoded() != null){
            return;
        }
        try {
            Intent intent = new Intent(RCFragmentActivity.this, PopUpPrintEmulator.class);
            LMBEmulatorTicketPrinter.EmulatorPrinterUtils.setEncoded(encoded);
            LMBEmulatorTicketPrinter.EmulatorPrinterUtils.setPopupEmulatorListerner(new LMBEmulatorTicketPrinter.EmulatorPrinterUtils.PopupEmulatorListerner() {
                @Override
                public void popupEnded(String sef) {
                    LMBEmulatorTicketPrinter.EmulatorPrinterUtils.setEncoded(null);
                    LMBEmulatorTicketPrinter.EmulatorPrinterUtils.setPopupEmulatorListerner(null);
                    ticketsEmulatorPrinter.remove(sef);
                    if(ticketsEmulatorPrinter.size() > 0) {
                        showBitMap(ticketsEmulatorPrinter.get(0));
                    }
                }
            });
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Listeners are asked newest first; the first one returning true consumes the result, and
        // neither the remaining listeners nor super see it.
        if (listeners != null) {
            for (ActivityListener listener : listeners) {
                if (listener.onActivityResult(requestCode, resultCode, data)) {
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Unlike onActivityResult, every listener receives permission results, and super is always
        // called afterwards.
        if (listeners != null) {
            for (ActivityListener listener : listeners) {
                listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Permet de saoisr si la mise à jour doit se faire dans le mode auto selon l'activité
     */
    protected boolean isRefreshSecondaryScreenAuto() {
        // Only consulted in onResume when no seller login is required. A connected afficheur
        // triggers a refresh whatever this returns.
        return true;
    }


    /**
     * Permet de savoir si l'activité est la SCOActivity
     */
    protected boolean isSCOActivity() {
        // Read by onRestart to decide whether SCO mode and this screen disagree. The SCO screen
        // overrides it to return true.
        return false;
    }

    /**
     * Permet de savoir si le SCO a à se soucier de cette activité pour le lancer
     */
    protected boolean careAboutSCO() {
        // Returning false removes the activity from onRestart's SCO reconciliation.
        return true;
    }


    @Override
    protected void onPause() {
        Log_Dev.activity.i(getClass(), "onPause", "hash : " + hashCode());
        // Only clears the application's current activity if it still points to this instance, so a
        // newer activity that has already registered itself is left in place.
        clearReferences();
        DebugHolder.DebugNotifier.setCurrentContext(null);
        if (listeners != null) {
            for (ActivityListener listener : listeners) {
                listener.onPause();
            }
        }
        if(vendeurHasToBeLogged()){
            // The unlog listener is removed while paused, so an SSO logout then no longer triggers
            // actDisconnection on this screen.
            ServiceSSO.getService().updateUnlogListener(null);
        }
        // Only the regular handler is unregistered here. The important handler stays with its
        // service until the next resume or onDestroy.
        RoverCashMessageService.getInstance().unregister(mRCHandler);
        SauvegardeReceiver.unregisterReceivers(this);
        super.onPause();
    }

    @Override
    protected void onStart() {
        Log_Dev.activity.i(getClass(), "onStart", "hash : " + hashCode());
        super.onStart();
    }

    private void initPadServiceListener() {

    }

    public void destroyPadServiceListener() {
    }

    public void pop(final PopupView viewToPop) {
        // The default only logs a warning naming the concrete class; no view is shown.
        Log_Dev.general.w(getClass(), "pop", "La méthode pop n'est pas implémentée dans la classe " + getClass().getSimpleName());
    }

    public void pop(final PopupView viewToPop, boolean isTestable) {
        Log_Dev.general.w(getClass(), "pop", "La méthode pop n'est pas implémentée dans la classe " + getClass().getSimpleName());
    }

    private void clearReferences() {
        AbstractApplication currentApp = (AbstractApplication) getApplicationContext();
        Activity currActivity = currentApp.getCurrentActivity();
        // Compares against the application's current activity so that only this instance's own
        // registration is removed.
        if (this.equals(currActivity)) {
            ((AbstractApplication) getApplicationContext()).setCurrentActivity(null);
        }
    }


    @Override
    protected void onResume() {
        // Started before the current activity is registered.
        Accueil.VerificationSysteme.start(this);
        Log_Dev.activity.i(getClass(), "onResume", "hash : " + hashCode());
        if (getApplicationContext() != null) {
            ((AbstractApplication) getApplicationContext()).setCurrentActivity(this);
        }
        DebugHolder.DebugNotifier.setCurrentContext(this);
        Accueil.DeconnectionTimeOutManager.onResume(this);
        // When no seller is required, the secondary screen is refreshed on resume unless the
        // subclass opts out. With an afficheur connected this can run a second time just below.
        if(!vendeurHasToBeLogged()){
            if (isRefreshSecondaryScreenAuto() ) {
                refreshSecondaryScreen();
            }
        }

        //On appelle l'afficheirmanager dans un affiche ext
        if(AfficheurManager.hasAfficheur()){
            refreshSecondaryScreen();
        }

        if (listeners != null) {
            for (ActivityListener listener : listeners) {
                listener.onResume();
            }
        }
        initPadServiceListener();

        // Shows a pending print-failure popup created elsewhere, at most once per instance thanks
        // to popupDisplayed. The weak reference may already have been cleared, hence the get()
        // check.
        if (Wpopup != null && !popupDisplayed && Wpopup.get() != null) {
            Wpopup.get().show(this);
            popupDisplayed = true;
        }
        // Called again on each resume, not only in onCreate, so the AM question callback is
        // registered against the activity now in the foreground.
        initAMListening();
        //Service support message
        if (mRCHandler == null) {
            Log_Dev.process.i(getClass(), "onResume", "Nouveau activityHandler");
            mRCHandler = new RCFragmentActivityHandler(iHandlerListener, getClass());
        }
        if (mRCImportantHandler == null) {
            Log_Dev.process.i(getClass(), "onResume", "Nouveau activityImportantHandler");
            mRCImportantHandler = new RCFragmentActivityImportantHandler(iHandlerListener, getClass());
        }
        // Set on every resume, so the important-message listener follows the foreground activity.
        RoverCashMessageImportantService.getInstance().setListener(mRCImportantHandler);

        if(vendeurHasToBeLogged()){
            ServiceSSO.getService().updateUnlogListener(new Runnable() {
                @Override
                public void run() {
                    // Re-checked when the callback runs, because demo or SCO mode may have changed
                    // since it was registered.
                    if(RCFragmentActivity.this.vendeurHasToBeLogged()){
                        actDisconnection();
                    }
                }
            });
        }
        RoverCashMessageService.getInstance().register(mRCHandler);
        Utils.logRamUsed(this);
        Utils.logMemoryUsed(this);

        // Pending events and this class's EventHolder runnables run only after super.onResume,
        // once the activity is fully resumed.
        super.onResume();
        checkPendingEvents();
        // Runs the one-shot ON_RESUME runnables queued for this exact class, then drops them.
        EventHolder.onEvent(getClass(), EventHolder.Event.ON_RESUME);
        SauvegardeReceiver.registerReceivers(RCFragmentActivity.this);
        // By default only the home activity class triggers Accueil.onResume, with the result of
        // checkInformationsEntreprise.
        if(isAvailableForFirstInitOfTpe()){
            Accueil.onResume(this, checkInformationsEntreprise());
        }
    }

    /**
     * Défini si cette activitée est une activité de lancement de nouvelle Journée
     * Par défaut, seulement si c'est l'activité d'accueil
     * @return true si lancement de nouvelle journée autorisé sur cet écran
     */
    protected boolean isAvailableForFirstInitOfTpe() {
        // Compares exact classes, so a subclass of the home activity returns false unless it
        // overrides this method.
        return getClass() == ActivityBridge.getInstance().getAccueilActivityClass();
    }

    /**
     * Vérifie s'il y a un évènement en attente ou un bulk rapide à traiter
     * Si vrai on execute ce process au plus vite
     */
    private void checkPendingEvents() {
        // Does nothing unless a subclass opts in through managePendingEvents. A pending event
        // takes priority over a fast bulk, and at most one of the two is started per resume.
        if(managePendingEvents()){
            PendingESBEventManager.PendingEvent pe = PendingESBEventManager.checkPendingEvent();
            if(pe != null) {
                executePendingEvent(pe);
            }
            else if(BulkManager.getInstance().hasFastWaitingProcess()){
                startBulkProcess();
            }
        }
    }

    /**
     * On lance le process "au plus vite"
     */
    protected void startBulkProcess() {
        // The work is posted 500 ms later on the Handler of the calling thread's looper. An open
        // bulkPopup is reused, so repeated FAST_BULK messages do not stack popups, but the bulk
        // listener is set again on each call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bulkPopup == null) {
                    bulkPopup = new ProgressionMessagePopupNice("Le terminal de caisse est en cours de synchronisation", "Merci de patienter");
                    // The popup cannot be cancelled and has no validation button; only the bulk
                    // listener's end callback closes it.
                    bulkPopup.setCancellable(false);
                    bulkPopup.showValidationButton(false);
                    bulkPopup.show(RCFragmentActivity.this.getActivity());
                }
                BulkManager.getInstance().setOnListener(new BulkManager.BulkListener() {
                    @Override
                    public void onNewBulkReceive() {
                    }

                    @Override
                    public void onProgressUpdated(int current, final int total) {
                        if (bulkPopup != null) {
                            bulkPopup.setProgress(current, total);
                        }
                    }

                    @Override
                    public void end() {
                        if (bulkPopup != null) {
                            bulkPopup.dismiss();
                        }
                        bulkPopup = null;
                    }
                });
            }
        }, 500);
    }

    /**
     * Exécute l'évènement en attente, ou redémarre l'application si aucun document n'est en cours
     */
    public void executePendingEvent(PendingESBEventManager.PendingEvent pendingEvent) {
        // There are three outcomes: an event that can run live is executed with
        // pendingEventListener; otherwise, with no document in progress, the app is closed through
        // CommonsCore.closeApp with true; otherwise the user is told to close their sales and the
        // event is not executed.
        if (pendingEvent.canBeLiveExecuted()) {
            Log_Dev.maintenance.i(getClass(), "executePendingEvent", "Execution du pendingEvent");
            pendingEvent.execute(getActivity(), pendingEventListener);
        } else if (DocHolder.getInstance().isNull()) {
            Log_Dev.maintenance.i(getClass(), "executePendingEvent", "Redémarrage de l'application pour traitement d'un event");
            CommonsCore.closeApp(RCFragmentActivity.this, true);
        } else {
            new MessagePopupNice("Une procédure de maintenance est attente: veuillez cloturer vos ventes", "").show(this);
        }
    }

    @Override
    public void setContentView(View view) {
        // The view must be a ViewGroup or the cast throws. A later call (the first start lays the
        // screen again after its slides) replaces the previous layout.
        if (mainLayout != null) baseLayout.removeView(mainLayout);
        mainLayout = (ViewGroup) view;
        // The superclass always receives the wrapper, with the subclass view as its child. Only
        // this View overload is overridden here, so setContentView(int) and the overload with
        // layout params bypass the wrapper.
        baseLayout.addView(mainLayout);
        super.setContentView(baseLayout);
    }

    /**
     * Affectation du theme en cours à l'activité si besoin
     */
    protected void initializeTheme() {
        // Called from onCreate before super.onCreate, as Android requires for a theme to affect
        // the views.
        RCCommons.initializeForActivity(this);
    }

    @Override
    public void addActivityListener(NFC.ActivityListener nfcActivityListener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        // The NFC listener must also implement ActivityListener, or this cast throws
        // ClassCastException. Like the other overload, it goes to index 0 so it is asked first.
        listeners.add(0, (ActivityListener) nfcActivityListener);
    }

    @Override
    public void addActivityListener(ActivityListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        listeners.add(0, listener);
    }

    @Override
    public void removeActivityListener(ActivityListener listener) {
        // Removing before any listener was added, or after onDestroy, does nothing.
        if (listeners == null) return;
        listeners.remove(listener);
    }

    @Override
    public void removeActivityListener(NFC.ActivityListener nfcActivityListener) {
        if (listeners == null) return;
        listeners.remove(nfcActivityListener);
    }

    /**
     * Permet de s'ecouter et de récuperer les animations marketing à interroger
     */
    private void initAMListening(){
        CheckAnimationMarketingAuto.getInstance().setOnAccordToAskListener(new CheckAnimationMarketingAuto.IAskAccords() {
            @Override
            public void ask(final List<AccordsToAsk> accordsToAsk, final CheckAnimationMarketingAuto.IAccordAnswer accordAnswer) {
                // Each request starts the question chain at index 0 with its own answer callback.
                askAccords(accordsToAsk, 0, accordAnswer);
            }
        });
    }

    /**
     * On boucle sur les animations marketing pour demander l'avis de l'utilisateur
     */
    private void askAccords(List<AccordsToAsk> accords, int i, CheckAnimationMarketingAuto.IAccordAnswer accordAnswer){
        // Example: with two accords, a popup asks about index 0. A yes sets it ok and asks about
        // index 1. A no sets that one not ok; i becomes 2, equal to size, and the whole list goes
        // back through answer. An empty list is answered at once without any popup.
        if(i == accords.size()){
            accordAnswer.answer(accords);
        }
        else{
            final AccordsToAsk accordsToAsk = accords.get(i);
            // The label shown in the question comes from the animations_marketing table for the
            // accord's idAm.
            String lib = QueryExecutor.rawSelectValue("SELECT lib FROM animations_marketing WHERE id_am = " + accordsToAsk.idAm);
            YesNoPopupNice popup = new YesNoPopupNice(getString(R.string.appliquer_am_,  lib));
            // Not cancellable, so the chain only moves on through a yes or no answer.
            popup.setCancellable(false);
            popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean confirm) {
                    accordsToAsk.setOk(confirm);
                    RCFragmentActivity.this.askAccords(accords, i + 1, accordAnswer);
                }
            });
            popup.show(this);
        }
    }

    public void refreshSecondaryScreen() {
        AfficheurManager.getINSTANCE().AfficherPanier(this, true);
    }

    private void showReprint(final LMBWrapperQueue queue) {
        // Both callbacks reset popupDisplayed and Wpopup, so a later onResume does not show this
        // popup again. Choosing a printer also re-sends the failed queue to it.
        EchecImpressionPopup echecImpressionPopup = new EchecImpressionPopup(printer -> {
            reprintQueue(printer, queue);
            popupDisplayed = false;
            Wpopup = null;
        }, dialog -> {
            popupDisplayed = false;
            Wpopup = null;
        });
        echecImpressionPopup.show(this);
        // Stored after show so any activity resumed later can show the same popup again through
        // onResume.
        Wpopup = new WeakReference<>(echecImpressionPopup);
    }

    private void reprintQueue(LMBAbstractTicketPrinter printer, final LMBWrapperQueue queue) {
        final LMBSVProgressHUD progress = new LMBSVProgressHUD(this);
        progress.showInView();
        // The queue is attached to the chosen printer before printing starts; the progress HUD
        // covers both steps and closes on either outcome.
        RCSinglePrinterManager.Queue(printer, queue);
        RCSinglePrinterManager.Print(printer, new LMBPrintingCallback() {
            @Override
            public void onFailed(String errorMsg) {
                progress.dismiss();
                // On failure the same queue is posted back as a PRINTER message.
                // RCFragmentActivityHandler turns it into showReprin, so each failed attempt
                // offers another reprint until one succeeds or the popup is dismissed.
                Message message = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.PRINTER, -1, -1, queue);
                RoverCashMessageService.getInstance().post(message);
            }

            @Override
            public void onDone() {
                progress.dismiss();
            }
        });
    }

    protected void printBonEvent(LMBBonPreparationEvent bonPreparationEvent) {
        // The default only logs a warning; screens that handle PRINT_WRAPPER events override it.
        Log_Dev.bonPreparation.w(getClass(), "printBonEvent", "Implémentation recquise !");
    }

    /**
     * Gestion des notifications dans l'interface
     */
    private void showNotification(final NotificationHeaderIntents notif) {
        // getNotificationTv returns null by default, so screens that don't override it show no
        // in-app notification.
        final TextView notificationTxt = getNotificationTv();
        if (notificationTxt == null) {
            return;
        }
        // Slides the view in from one view height above its position (-1) down to its place (0)
        // over the 500 ms set below.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0f);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view becomes visible and clickable when the slide-in starts; a click opens
                // the notification's main intent.
                notificationTxt.setVisibility(View.VISIBLE);
                notificationTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(notif.getMainIntent(RCFragmentActivity.this));
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(500);
        notificationTxt.startAnimation(animation);
        notificationTxt.setText(String.valueOf(notif.getLib()));

        Handler handler = new Handler(Looper.getMainLooper());
        // After 5000 ms the reverse slide moves the view out of sight; on its end the text,
        // visibility and click listener are reset.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, -1f);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        notificationTxt.setText("");
                        notificationTxt.setVisibility(View.INVISIBLE);
                        notificationTxt.setOnClickListener(null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                animation.setDuration(500);
                notificationTxt.startAnimation(animation);

            }
        }, 5000);

    }

    protected TextView getNotificationTv() {
        // Subclasses return the TextView used for in-app notifications; the default null turns
        // showNotification off.
        return null;
    }

    @Override
    protected void onDestroy() {
        Log_Dev.activity.i(getClass(), "onDestroy", "hash : " + hashCode());
        clearReferences();
        // Every listener gets onDestroy, then the list is cleared and set to null, so a listener
        // added afterwards starts a fresh list.
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onDestroy();
            }
            listeners.clear();
            listeners = null;
        }
        destroyPadServiceListener();
        // Passes the important handler back to its service on destroy, not on pause.
        RoverCashMessageImportantService.getInstance().onDestroy(mRCImportantHandler);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        Log_Dev.activity.i(getClass(), "onStop", "hash : " + hashCode());
        if (listeners != null) {
            // Every listener gets onStop; there is no early exit.
            for (ActivityListener listener : listeners) {
                listener.onStop();
            }
        }
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log_Dev.activity.i(getClass(), "onNewIntent", "hash : " + hashCode());
        if (listeners != null) {
            // Every listener sees the new intent before super handles it.
            for (ActivityListener listener : listeners) {
                listener.onNewIntent(intent);
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    public final void onBackPressed() {
        // Final, so back behaviour is customised only through the hooks, in this order:
        // beforeOnBackPressed, the listeners newest first, then executeOnBackPressed. super runs,
        // and by default finishes the activity, only when all of them return false.
        if (beforeOnBackPressed()) {
            return;
        }
        if (listeners != null) {
            for (ActivityListener listener : listeners) {
                if (listener.onBackPressed()) {
                    return;
                }
            }
        }
        if (!executeOnBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Lets the message handlers, including the static important handler, reach the activity only
     * through these calls; iHandlerListener forwards each one to this instance.
     */
    private interface IHandlerListener {
        void showEchecSavePopup(ArchivesTables archive);

        void showReprin(LMBWrapperQueue queue);

        void postNotifications(AppNotification notif);

        void displayMessage(String message);

        void manageAMApplicationResult(AMApplicationResult amApplicationResult);

        void managePendingEvent(PendingESBEventManager.PendingEvent pendingEvent);

        void onFastBulkReceive();

        void printEvent(LMBBonPreparationEvent bon);

        void showPrinterEmulator(String encoded);

        void displayPopup(IPopup iPopup);

        void displayToast(String messageToastRId);

        void manageCCMCode(String ccmCode);

        void startInitMonetic(String idTpeToInit);
    }


    private IHandlerListener iHandlerListener = new IHandlerListener() {
        // Number of INFO popups currently open; used by displayMessage to keep it at one.
        private int count = 0;
        
        @Override
        public void showEchecSavePopup(ArchivesTables archive) {
            EchecSavePopup.show(RCFragmentActivity.this, archive, new ArchiveListener(RCFragmentActivity.this));
        }

        @Override
        public void showReprin(LMBWrapperQueue queue) {
            showReprint(queue);
        }

        @Override
        public void postNotifications(AppNotification notif) {
            NotificationHeaderIntents notifIntents = AppNotificationManager.get().generateIntent(RCFragmentActivity.this, notif);
            AppNotificationManager.get().post(getActivity(), notifIntents);
            showNotification(notifIntents);
        }

        @Override
        public void displayMessage(String message) {
            // Example: the first INFO message finds count at 0, raises it to 1 and is shown. A
            // second message arriving while that popup is open is dropped, not queued. Dismissing
            // the popup brings count back to 0.
            if(count > 0){
                return;
            }else{
                count++;
            }
            IPopup iPopup = IPopup.create(message, "");
            iPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    count--;
                }
            });
            iPopup.show(RCFragmentActivity.this);
        }

        @Override
        public void manageAMApplicationResult(AMApplicationResult amApplicationResult) {
            // Only one branch runs, in this priority: popups to show, then an extra line opening
            // the pack edition screen, then a plain refresh when something was applied.
            if (amApplicationResult.somethingToPop) {
                new AMPopupsManager(new Runnable() {
                    @Override
                    public void run() {
                        RCFragmentActivity.this.amRefresh();
                    }
                }).start(RCFragmentActivity.this.getActivity());
            }
            else if(amApplicationResult.getExtra() != null){
                PackEditionActivity.start(RCFragmentActivity.this.getActivity(), amApplicationResult.getExtra().line);
            }
            else if(amApplicationResult.somethingApplied) {
                RCFragmentActivity.this.amRefresh();
            }
        }

        @Override
        public void managePendingEvent(PendingESBEventManager.PendingEvent pendingEvent) {
            Log_Dev.general.i(getActivity().getClass(), "managePendingEvent", "Event à traiter : " + pendingEvent.getClass().getSimpleName());
            // Logged even when this screen does not handle events; the event is then left
            // unexecuted here.
            if(managePendingEvents()) {
                executePendingEvent(pendingEvent);
            }else{
                Log_Dev.general.w(getActivity().getClass(), "managePendingEvent", "Cette activité ne trraite pas les evenement");
            }
        }

        @Override
        public void onFastBulkReceive() {
            startBulkProcess();
        }

        @Override
        public void printEvent(LMBBonPreparationEvent bon) {
            printBonEvent(bon);
        }

        @Override
        public void showPrinterEmulator(String encoded) {
            showBitMap(encoded);
        }

        @Override
        public void displayPopup(IPopup iPopup) {
            iPopup.show(getActivity());
        }

        @Override
        public void displayToast(String message) {
            RCToast.makeText(getActivity(), message);
        }

        @Override
        public void manageCCMCode(String ccmCode) {
            // When the CCM process finishes, onResume is called again directly, which re-runs the
            // whole resume routine: handler registration, listeners and EventHolder.
            CCM_CommandeProcess.manageFromAccueil(getActivity(), ccmCode, new Runnable() {
                @Override
                public void run() {
                    RCFragmentActivity.this.onResume();
                }
            });
        }

        @Override
        public void startInitMonetic(String idTpeToInit) {
            // An unknown device id does nothing.
            RCPaymentDevice device = RCPaymentDevice.Utils.getByUUID(idTpeToInit);
            if(device != null){
                AddTPEProcess.TPEInitialisation progress = new AddTPEProcess.TPEInitialisation(getActivity(), device.get()) {
                    @Override
                    public void onResult(OperationResult result) {
                        super.onResult(result);
                    }
                };
                RCPaymentDevice.InitialisationMonetiqueFromLMB.start(getActivity(), progress, device);
            }
        }
    };

    /**
     * Passed to each live-executed pending event. Several callbacks only log, so this screen shows
     * popups for messages, yes/no questions and reinstallation but no progress.
     */
    private PendingESBEventManager.PendingEventListener pendingEventListener = new PendingESBEventManager.PendingEventListener() {
        private Timer timer;

        @Override
        public void displayProgress(String message, int percent) {
            Log_Dev.maintenance.d(getClass(), "displayProgress", "non implémentée");
        }

        @Override
        public void displayMessagePopup(String message, final Runnable runnable) {
            MessagePopupNice messagePopupNice = new MessagePopupNice("", message);
            messagePopupNice.setOnValidateListener(runnable);
            messagePopupNice.show(getActivity());
        }

        @Override
        public void displayReinstallationMessage(PendingESBEventManager.reinstall.Origine origine, final Runnable runnable) {
            // The popup closes the app with CommonsCore.closeApp after 10000 ms, or at once if
            // validated first; validation cancels the timer so the app is not closed twice.
            timer = new Timer();
            final MessagePopupNice messagePopupNice = new MessagePopupNice(getString(R.string.message_before_reinstall), "");
            messagePopupNice.setOnValidateListener(new Runnable() {
                @Override
                public void run() {
                    timer.cancel();
                    CommonsCore.closeApp(RCFragmentActivity.this.getActivity(), true);
                }
            });
            messagePopupNice.show(getActivity());

            // The TimerTask runs on the Timer's own thread, not on the main thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    messagePopupNice.dismiss();
                    CommonsCore.closeApp(RCFragmentActivity.this.getActivity(), true);
                }
            }, 10000);
        }

        @Override
        public void displayYesNoPopup(final PopupDatas.YesNo yesNo) {
            YesNoPopupNice yesNoPopupNice = new YesNoPopupNice(yesNo.message, yesNo.title);
            yesNoPopupNice.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean confirm) {
                    yesNo.listener.onResponse(confirm);
                }
            });

            // -1 means "use the default label": yesTxt -1 gives R.string.retry, noTxt -1 gives
            // R.string.give_up, and any other value is used as a string resource id.
            yesNoPopupNice.setYesButtonText(getString(yesNo.yesTxt == -1 ? R.string.retry : yesNo.yesTxt));
            yesNoPopupNice.setNoButtonText(getString(yesNo.noTxt == -1 ? R.string.give_up : yesNo.noTxt));

            yesNoPopupNice.show(getActivity());

        }

        @Override
        public void startSynchronisation(String message, String title) {
            Log_Dev.maintenance.d(getClass(), "startSynchronisation", "non implémentée");
        }

        @Override
        public void onDone() {
            Log_Dev.maintenance.d(getClass(), "onDone", "non implémentée");

        }

        @Override
        public void onFail(final String errorMessage) {
            Log_Dev.maintenance.d(getClass(), "onFail", "non implémentée");
        }
    };

    public void startRCFragmentActivity(Intent activityIntent) {
        // A requestCode of -1 means startActivity rather than startActivityForResult.
        startRCFragmentActivity(activityIntent, null, -1);
    }

    public void startRCFragmentActivity(Intent activityIntent, int requestCode) {
        startRCFragmentActivity(activityIntent, null, requestCode);
    }

    public void startRCFragmentActivity(Intent activityIntent, Bundle activityExtra) {
        startRCFragmentActivity(activityIntent, activityExtra, -1);
    }

    public void startRCFragmentActivity(Intent activityIntent, Bundle activityExtra, int requestCode) {
        RCFragmentActivity.startRCFragmentActivity(this, activityIntent, activityExtra, requestCode);
    }

    public void askDeconnectionFromApp() {
        // In demo mode, leaving means clearing the current document, the demo variables and the
        // Fonctionnalites, then restoring the last active profile if there is one.
        if (ProfileHolder.isActiveProfileDemo()) {

            DocHolder.getInstance().clearCurrentDoc();
            DemoConfigManager.clearVariables(ProfileHolder.getInstance().getActiveProfile());
            Fonctionnalites.clearAll();
            try {
                if(ProfileHolder.getInstance().lastActiveProfile != null) {
                    ProfileHolder.getInstance().setProfileActive(getActivity(), ProfileHolder.getInstance().lastActiveProfile, new ProfileHolder.ProfileLoaderListener() {
                        @Override
                        public void message(String message) {

                        }

                        @Override
                        public void onPreExecute() {

                        }

                        // Only a successful profile load refreshes Legislation and traces the end
                        // of the special function.
                        @Override
                        public void onSucced() {
                            Legislation.refreshInstance();
                            Log_Dev.nf.i(getClass(), "leaveDemo", "Fin de démo " + Legislation.getInstance());
                            JetNF.tracer(NFEvenement.FIN_FONCTION_SPECIALE);
                        }

                        @Override
                        public void onFatalOpeningFail() {

                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Started right after setProfileActive returns, without waiting for onSucced.
            startRCFragmentActivity(new Intent(this, DemoStartActivity.class));
        } else {
            //Si l'app mobile est en mode kiosk
            //Mais que le profile actif est encore le profile demo
            if (!ProfileHolder.isActiveProfileLMB() && LMBKioskActivator.isActivated()) {
                return;
            }
            final YesNoPopupNice yesNoPopupNice = new YesNoPopupNice(getResources().getString(R.string.disconnection_ask));
            YesNoPopupNice.OnPopupValidatedListener listener = new YesNoPopupNice.OnPopupValidatedListener() {

                @Override
                public void onPopupValidated(boolean confirm) {
                    Log_User.logClick(Log_User.Element.POPUP_DECONNECTION_VALIDATE, confirm);
                    if (confirm) {
                        // The current document is saved before the SSO logout starts.
                        DocHolder.getInstance().doSaveOrUpdate();
                        deconnection();
                    } else {
                        yesNoPopupNice.dismiss();
                        onDismissPopupWithoutDeconnection();
                    }
                }
            };
            yesNoPopupNice.setOnValidateListener(listener);
            // Closing the popup goes through the same listener with false, so closing also
            // dismisses it and runs onDismissPopupWithoutDeconnection.
            yesNoPopupNice.setOnCloseListener(() -> listener.onPopupValidated(false));
            yesNoPopupNice.show(this);
        }
    }

    /**
     * Hook run when the user declines or closes the disconnection popup.
     */
    protected void onDismissPopupWithoutDeconnection() {

    }

    public void deconnection() {
        // actDisconnection runs only once ServiceSSO calls back after logout.
        ServiceSSO.getService().logout(new Runnable() {
            @Override
            public void run() {
                RCFragmentActivity.this.actDisconnection();
            }
        });
    }

    /**
     * Also reached directly when the SSO seller check fails or the unlog listener fires. The
     * history entry, the seller flag and the NF stop trace are written before the screen changes.
     */
    private void actDisconnection(){
        Log_Dev.general.i(getClass(), "deconnection");

        new HistoriqueAction.USER_DECONNEXION().trace();

        VendeurHolder.getInstance().setConnected(false);
        JetNF.tracer(NFEvenement.ARRET_APPLICATION);
        //On retourne à l'écran de connexion ou on ferme l'activité kiosk
        if (ProfileHolder.isActiveProfileLMB()) {
            Class loginActivityClass = ActivityBridge.getInstance().getLoginActivity();
            // On the login screen itself the method returns here, so the mapping clear and the
            // cash-drawer purge below are skipped.
            if (getClass() != loginActivityClass) {
                Intent monIntent = new Intent(this, loginActivityClass);
                // The login screen is started for result with request code 1.
                startActivityForResult(monIntent, 1);
            } else {
                return;
            }
            MappingManager.getInstance().clearMap();
            // The cash drawer is reset only when PURGE_TC is set to on_deconnection.
            if (TerminalCaisseHolder.PurgeTC.on_deconnection.equals(RoverCashVariableInstance.PURGE_TC.get())) {
                Log_Dev.caisse.i(Encaissement.class, "doSomethingEndVente", "Reinitialisation du tiroir caisse lors de la déconnection du vendeur");
                TerminalCaisseHolder.getInstance().setTiroirCaisse(null);
            }
        } else {
            // With a non-LMB profile the monnayeur is stopped and every activity in the task is
            // finished with RESULT_CANCELED.
            MonnayeurModel.stop();
            MappingManager.getInstance().clearMap();
            setResult(RESULT_CANCELED);
            finishAffinity();
        }
    }

    @Override
    public void startActivityForResult(@RequiresPermission Intent intent, int requestCode) {
        // The stack trace is built only when activity-level info logging is on.
        if (Log_Dev.activity.i()) {
            Log_Dev.activity.i(getClass(), "startActivityForResult", "Intent : " + intent + "\n" + Utils.getLogStack());
        }
        super.startActivityForResult(intent, requestCode);
    }

    private void clearPopupRefs() {
        // Iterates over a copy, so entries removed from popups during the loop, for example
        // through onDismiss, do not disturb the iteration. Any failure, including a reference
        // whose popup has already been collected, is logged and the loop goes on.
        for (WeakReference<IPopup> iPopup : new ArrayList<>(popups)) {
            try {
                IPopup popup = iPopup.get();
                popup.dismiss();
                Log_Dev.general.i(getClass(), "clearPopupRefs", "On force la cloture pour " + popup.getClass().getSimpleName());
            } catch (Exception exception) {
                Log_Dev.general.w(getClass(), "clearPopupRefs", exception);
            }
        }
    }

    /**
     * Weak references, so tracking a popup here does not keep it alive. onPop adds entries and
     * onDismiss removes them.
     */
    private List<WeakReference<IPopup>> popups = new ArrayList<>();

    public void onPop(IPopup iPopup) {
        popups.add(new WeakReference<IPopup>(iPopup));
        Log_Dev.general.i(getClass(), "onPop", "Ajout d'une référence pour " + iPopup.getClass().getSimpleName());
    }

    public void onDismiss(IPopup iPopup) {
        for (WeakReference<IPopup> iPopupWeakReference : popups) {
            // Matches by identity, and breaks right after removing so the for-each does not keep
            // iterating the modified ArrayList.
            if (iPopupWeakReference.get() == iPopup) {
                Log_Dev.general.i(getClass(), "onDismiss", "Suppression de la référence avec " + iPopup.getClass().getSimpleName());
                popups.remove(iPopupWeakReference);
                break;
            }
        }
    }

    @Override
    public void finish() {
        if (Log_Dev.activity.i()) {
            Log_Dev.activity.i(getClass(), "finish", Utils.getLogStack());
        }
        // Order: the subclass hook, forced dismissal of tracked popups, the platform finish, then
        // the after hook.
        beforeFinish();
        //Lors d'un finish on clear le réferencier des popups
        clearPopupRefs();
        super.finish();
        afterFinish();
    }

    @Override
    public final void finishAffinity() {
        // Final and only logs; subclasses cannot change how the task is finished.
        Log_Dev.activity.i(getClass(), "finishAffinity", "hash : " + hashCode());
        super.finishAffinity();
    }

    protected void beforeFinish() {

    }

    protected void afterFinish() {

    }

    /**
     * Return true to consume the back press before listeners are asked.
     */
    protected boolean beforeOnBackPressed() {
        return false;
    }

    /**
     * Return true to stop super.onBackPressed, and so the default finish, after the listeners have
     * declined.
     */
    protected boolean executeOnBackPressed() {
        return false;
    }

    @Override
    public final void onUserInteraction() {
        // Final, so every user interaction is always reported to the disconnection timeout manager
        // and to BulkManager.
        super.onUserInteraction();
        Accueil.DeconnectionTimeOutManager.onUserInteraction(this);
        BulkManager.getInstance().onUserInteraction();
    }

    public boolean managePendingEvents() {
        // Default false: checkPendingEvents and managePendingEvent ignore events unless a screen
        // overrides this.
        return false;
    }

    /**
     * Handler des messages importants du service
     */
    private static class RCFragmentActivityImportantHandler extends MSHandler {

        private IHandlerListener listener;

        public RCFragmentActivityImportantHandler(IHandlerListener listener, Class instanceName) {
            super(instanceName, MSMasks.EVENT, MSMasks.FAST_BULK, MSMasks.INIT_MONETIC);
            this.listener = listener;
        }

        @Override
        public void handle(Message msg) {
            Log_Dev.serviceMessage.i(RCFragmentActivityImportantHandler.class, "handle", "Message : " + msg);
            if (msg.what == MSMasks.EVENT) {
                listener.managePendingEvent((PendingESBEventManager.PendingEvent) msg.obj);
            } else if (msg.what == MSMasks.FAST_BULK) {
                listener.onFastBulkReceive();
            }
            else if(msg.what == MSMasks.INIT_MONETIC){
                // The message object is converted with GetterUtil.getString and used to look up
                // the device by UUID.
                listener.startInitMonetic(GetterUtil.getString(msg.obj));
            }
        }
    }

    /**
     * Handler des messages du service
     */
    private class RCFragmentActivityHandler extends MSHandler {

        private IHandlerListener listener;

        public RCFragmentActivityHandler(IHandlerListener listener, Class instanceName) {
            super(instanceName,
                    MSMasks.ARCHIVE, //Quand ca crash pendant l'emcord
                    MSMasks.PRINTER,//Quand ça crash pendant l'impression
                    MSMasks.NOTIFICATION,//Quand il y a une nouvelle notification App
                    MSMasks.INFO,
                    MSMasks.TOAST,
                    MSMasks.DATA,
                    MSMasks.EDI,
                    MSMasks.CCM_QR_CODE,
                    MSMasks.EVENT,
                    MSMasks.AM,
                    MSMasks.PRINT_WRAPPER,
                    MSMasks.PRINTER_EMULATOR
            );
            this.listener = listener;
        }

        @Override
        public void handle(Message msg) {
            Log_Dev.serviceMessage.i(RCFragmentActivityHandler.class, "handle", "Message : " + msg);
            // The ARCHIVE and PRINTER branches check the object's type and PRINT_WRAPPER checks
            // for null; the other branches cast msg.obj directly, so a message of another type
            // would throw.
            if (msg.what == MSMasks.INFO) {
                listener.displayMessage((String) msg.obj);
            }
            else if(msg.what == MSMasks.TOAST){
                listener.displayToast((String) msg.obj);
            }
            else if (msg.what == MSMasks.ARCHIVE && msg.obj instanceof ArchivesTables) {
                listener.showEchecSavePopup((ArchivesTables) msg.obj);
            } else if (msg.what == MSMasks.PRINTER && msg.obj instanceof LMBWrapperQueue) {
               listener.showReprin((LMBWrapperQueue) msg.obj);
            } else if (msg.what == MSMasks.NOTIFICATION) {
                listener.postNotifications((AppNotification) msg.obj);
            } else if (msg.what == MSMasks.AM) {
                listener.manageAMApplicationResult((AMApplicationResult) msg.obj);
            } else if (msg.what == MSMasks.EVENT) {
                listener.managePendingEvent((PendingESBEventManager.PendingEvent) msg.obj);
            } else if (msg.what == MSMasks.PRINT_WRAPPER && msg.obj != null) {
                listener.printEvent((LMBBonPreparationEvent) msg.obj);
            } else if (msg.what == MSMasks.PRINTER_EMULATOR) {
                String encoded = (String) msg.obj;
                listener.showPrinterEmulator(encoded);
            }
            else if(msg.what == MSMasks.DATA){
                // A GetResponse in a DATA message receives a weak reference to this activity, so
                // the callback does not keep it alive.
                if(msg.obj instanceof GetResponse){
                    ((GetResponse) msg.obj).onResponse(new WeakReference<Activity>(RCFragmentActivity.this));
                }
            }
            else if(msg.what == MSMasks.EDI){
                // arg1 selects the EDI case. For LOG_LMB_ACTIVATION, an arg2 of 1 gives a
                // "recording" toast, and any other value opens a popup with the current log state.
                if(msg.arg1 == ConfigAPK.LOG_LMB_ACTIVATION){
                    if(msg.arg2 == 1) {
                        listener.displayToast(RCFragmentActivity.this.getString(R.string.log_api_lmb_enregistrement));
                    }
                    else{
                        listener.displayPopup(popupForLogAPI());
                    }
                }
                else if(msg.arg1 == Log_interne_api.LOG_TIMER_10){
                    listener.displayPopup(get10MinutesPopup());
                }
            }
            else if (msg.what == MSMasks.CCM_QR_CODE){
                listener.manageCCMCode(GetterUtil.getString(msg.obj));
            }
        }

        @NonNull
        private IPopup get10MinutesPopup() {
            // Only "stopper" (no) stops the API logs; "continuer" (yes) leaves them running.
            YesNoPopupNice yesNoPopupNice = new YesNoPopupNice(getString(R.string.ask_enregistrement_logs_api_lmb), getString(R.string.log_api_lmb));
            yesNoPopupNice.setYesButtonText(getString(R.string.continuer));
            yesNoPopupNice.setNoButtonText(getString(R.string.stopper));
            yesNoPopupNice.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean confirm) {
                    if(!confirm){
                        ConfigAPK.Logs.stop();
                    }
                }
            });
            return yesNoPopupNice;
        }

        @NonNull
        private IPopup popupForLogAPI() {
            // The message reflects whether API logging is active at the moment the popup is built.
            String message = ConfigAPK.Logs.isApiLmbActive() ? getString(R.string.logs_actives) : getString(R.string.logs_desactives);
            String title = getString(R.string.log_api_lmb);
            return new MessagePopupNice(message, title);
        }
    }

     /**
     * Permet de lancer des task et/ou des actions à exécuter une unique fois lorsqe resume est appelé
     */
    public static class EventHolder{
        /**
         * Static, so runnables survive across instances. Keys are exact classes, and onResume
         * passes getClass(), so a runnable registered for a base class does not run when a
         * subclass resumes.
         */
        private static Map<Class, Map<Event, List<Runnable>>> eventHolder = new HashMap<>();

        public enum Event{
            ON_RESUME
        }

        /**
         * Drops the runnables still pending for that class and event.
         */
        public static void reset(Class clazz, Event event){
            if(eventHolder.containsKey(clazz)){
                eventHolder.get(clazz).remove(event);
            }
        }

        public static void addEventListener(Class clazz, Event event, Runnable runnable){
            // A class outside the RCFragmentActivity hierarchy throws in debug or staging builds
            // and is silently ignored otherwise.
            if(RCFragmentActivity.class.isAssignableFrom(clazz)) {
                if (!eventHolder.containsKey(clazz)) {
                    eventHolder.put(clazz, new HashMap<Event, List<Runnable>>());
                }
                Map<Event, List<Runnable>> eventHash = eventHolder.get(clazz);
                if (!eventHash.containsKey(event)) {
                    eventHash.put(event, new ArrayList<Runnable>());
                }
                eventHash.get(event).add(runnable);
            }else if ((DebugHolder.isDebugOrStaging())) {
                throw new RuntimeException("ça ne marche pas sur les classes non héritées de RCFragmentActivity");
            }
        }

        /**
         * Example: two runnables queued for a class on ON_RESUME both run in insertion order when
         * it resumes; the event is then removed and, with no events left, the class entry too, so
         * the next resume runs nothing.
         */
        public static void onEvent(Class clazz, Event event){
            Map<Event, List<Runnable>> eventHash = eventHolder.get(clazz);
            if(eventHash == null){
                return;
            }
            List<Runnable> listeners = eventHash.get(event);
            if(listeners == null){
                return;
            }
            for(Runnable run : listeners){
                run.run();
            }
            eventHash.remove(event);
            if(eventHolder.get(clazz).isEmpty()){
                eventHolder.remove(clazz);
            }
        }
    }

    public static void startRCFragmentActivity(Activity activity, Intent activityIntent) {
        startRCFragmentActivity(activity, activityIntent, null, -1);
    }

    public static void startRCFragmentActivity(Activity activity, Intent activityIntent, Bundle activityExtra) {
        startRCFragmentActivity(activity, activityIntent, activityExtra, -1);
    }

    /**
     * Permet de lancer l'activité via les variiable static
     */
    public static void startRCFragmentActivity(Activity activity, Intent activityIntent, Bundle activityExtra, int requestCode) {
        if (Log_Dev.activity.i()) {
            Log_Dev.activity.i(activity.getClass(), "startRCFragmentActivity", "Intent : " + activityIntent + "\n" + Utils.getLogStack());
        }
        if (activityExtra == null) {
            activityExtra = new Bundle();
        }

        // A null activityExtra becomes an empty Bundle, and the merge works on a copy, so the
        // caller's Bundle is not modified.
        Bundle bundle = new Bundle(activityExtra);

        Bundle intentExtra = activityIntent.getExtras();
        if(intentExtra != null){
            bundle.putAll(intentExtra);
        }

        activityIntent.putExtras(bundle);
        if (requestCode != -1) {
            activity.startActivityForResult(activityIntent, requestCode);
        } else {
            activity.startActivity(activityIntent);
        }
    }

    public static void startActivityWithFadeOut(Activity activity, Class afterClazz){
        startActivityWithFadeOut(activity, new Intent(activity , afterClazz));
    }

    public static void startActivityWithFadeOut(Activity activity, Intent afterIntent){
        startActivityWithFadeOut(activity, afterIntent, (Bundle)null);
    }

    public static void startActivityWithFadeOut(Activity activity, Intent afterIntent, int requestCode){
        // Adds a FADE_OUT true extra to the intent, then starts it like any other RC activity.
        afterIntent.putExtra("FADE_OUT", true);
        startRCFragmentActivity(activity, afterIntent, null, requestCode);
    }

    public static void startActivityWithFadeOut(Activity activity, Intent afterIntent, Bundle bundle){
        startActivityWithFadeOut(activity, afterIntent, bundle, -1);
    }

    public static void startActivityWithFadeOut(Activity activity, Intent afterIntent, Bundle bundle, int requestCode){
        afterIntent.putExtra("FADE_OUT", true);
        startRCFragmentActivity(activity, afterIntent, bundle, requestCode);
    }

    @Override
    public Activity getActivity() {
        // Returns this instance; the anonymous callbacks above use it to reach the activity.
        return RCFragmentActivity.this;
    }

    /**
     * Creates a single PopUpUploadArchive per listener lazily, and each callback creates it if
     * needed, so any callback may be the first one received.
     */
    public static class ArchiveListener implements AppArchiveManager.ArchiveSendingListener{

        private PopUpUploadArchive popUpUploadArchive;
        private Activity activity;

        public ArchiveListener(Activity activity){
            this.activity = activity;
        }

        private void createPopup(){
            if(popUpUploadArchive == null) {
                popUpUploadArchive = new PopUpUploadArchive(activity);
            }
        }

        @Override
        public void onStart() {
            createPopup();
            popUpUploadArchive.show();
            popUpUploadArchive.onStart();
        }

        @Override
        public void onProgressUpload(long progress, long maxProgress) {
            createPopup();
            popUpUploadArchive.onProgressUpload(progress, maxProgress);
        }

        @Override
        public void onSuccess() {
            createPopup();
            popUpUploadArchive.onSuccess();
        }

        @Override
        public void onFail(final ArchivesTables archivesTables, final String errorMessage) {
            // Only onFail posts its work to the main looper, so its popup calls run on the main
            // thread whatever thread reports the failure.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    createPopup();
                    popUpUploadArchive.show();
                    popUpUploadArchive.onFail(archivesTables, errorMessage);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Language setup is redone when the new configuration's locale differs from the chosen
        // one.
        if(!newConfig.locale.equals(RoverCashLanguage.getCurrentLocale())){
            RoverCashLanguage.initForSelectedLanguage(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN is the level sent when the UI goes to the background, so it is not
        // reported; any other level is logged and recorded as an exception.
        if(level != TRIM_MEMORY_UI_HIDDEN) {
            Log_Dev.activity.w(getClass(), "onTrimMemory", "Level : " + level);
            CrashlyticsUtils.recordException(new Exception("onTrimMemory.Level : " + level));
        }
        super.onTrimMemory(level);
    }

    /*Rafraîchissement après application d'une animation marketing*/
    protected void amRefresh(){
    }

    /**
     * The value is passed to Accueil.onResume when this screen allows a first TPE initialisation.
     */
    protected boolean checkInformationsEntreprise() {
        return true;
    }
}
