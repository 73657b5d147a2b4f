/*
 * Base application that, in onCreate, registers preferences, context, storage, logging, crash
 * reporting, a background service, language, kiosk mode, fonts and legislation settings, taking
 * app-specific values from the abstract hooks a subclass implements. It also keeps a
 * current-activity reference for callers to read and write. A system-change listener turns network
 * and date changes into fiscal events, but only while legislation is active and a database is
 * open. An uncaught-exception handler wraps the previous default handler: it exits the process
 * when hasBeenStop is set, and otherwise passes errors on.
 */
package fr.zalritia.commons;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import fr.zalritia.commons.afficheur.AfficheurManager;
import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import fr.zalritia.commons.graphics.typeface.TypefaceManager;
import fr.zalritia.commons.utils.OpenSansTextStyleExtractor;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.RCCore;
import fr.zalritia.core.StethoUtils;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.account.Ping;
import fr.zalritia.core.config.manager.LMBVersionning;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.display.RoverCashLanguage;
import fr.zalritia.core.internet.SystemChangeReceiver;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.marketPlace.modules.knox.LMBKioskActivator;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.services.RoverCashService;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.tpe.utils.Utils;

import io.github.inflationx.viewpump.ViewPump;

import java.util.Date;
import java.util.concurrent.TimeoutException;

public abstract class AbstractApplication extends Application {

    /**
     * Read only by the uncaught-exception handler: when true, any uncaught exception ends the
     * process with System.exit(0) instead of reaching the previous handler. Nothing in this class
     * sets it.
     */
    public static boolean hasBeenStop = false;

    /**
     * Holds whatever setCurrentActivity last received, as a strong reference; it is null until a
     * caller sets it.
     */
    private Activity currentActivity = null;

    public AbstractApplication() {

    }

    public Activity getCurrentActivity(){
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity){
        currentActivity = activity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Two private preference files are registered: one named after the package and one named
        // GlobalPref.
        CommonsCore.setSharedPreferences(getSharedPreferences(getPackageName(), MODE_PRIVATE));
        CommonsCore.setSharedPreferencesProfile(getSharedPreferences("GlobalPref", MODE_PRIVATE));
        CommonsCore.setContext(getApplicationContext());
        // The abstract hooks are called from inside this onCreate, so a subclass must be able to
        // answer them before any code that follows its own super.onCreate call.
        RCCore.setAppName(getApplicationName());
        // Folder paths are set up before the first Log_Kpi and Log_Dev calls below.
        AppFileStorage.initFolderPath(this);
        Log_Kpi.start(Log_Kpi.KpiMetrics.DEMARRAGE_APPLI);
        Log_Dev.start.i(getClass(), "onCreate", "Init App folders : OK");

        RCCommons.init(getAppTheme());

        CoreInjector.init(getApplicationContext(), getCoreInjector());
        Log_Dev.start.i(getClass(), "onCreate", "RCCommons init : OK");
        CrashlyticsUtils.initCrashLytics(getApplicationContext());
        Log_Dev.start.i(getClass(), "onCreate", "Crashlytics init : OK");

        // Starts the service's work with an empty Intent, using the base context rather than the
        // application context.
        RoverCashService.enqueueWork(getBaseContext(), new Intent());
        Log_Dev.start.i(getClass(), "onCreate", "Enqueue work : OK");
        CommonsCore.configureUniversalImageLoader(getApplicationContext());
        Log_Dev.start.i(getClass(), "onCreate", "Configure image loader : OK");
        // Starts the pools' core threads now, so they are not created on first use.
        ThreadPoolsManager.getInstance().prestartAllCoreThreads();

        // Reads the flavor resource; this needs the application context registered earlier in this
        // method.
        RCCore.flavor = CommonsCore.getResourceString(getApplicationContext(), R.string.flavor);
        Log_Dev.start.i(getClass(), "onCreate", "Set flavor : OK");

        RoverCashLanguage.initForSelectedLanguage(this);
        Log_Dev.start.i(getClass(), "onCreate", "Init language : OK");

        LMBKioskActivator.init(this);
        Log_Dev.start.i(getClass(), "onCreate", "KioskActivator init : OK");

        StethoUtils.install(this);
        Log_Dev.start.i(getClass(), "onCreate", "Stetho install : OK");

        //Recupére les exception lévé par un Thread
        RoverCashUncaughtExceptionHandler.init(Thread.getDefaultUncaughtExceptionHandler());
        Log_Dev.start.i(getClass(), "onCreate", "Thread set uncaught exceptions : OK");

        SystemChangeReceiver.registerReceiver(this);
        Log_Dev.start.i(getClass(), "onCreate", "NetworkChangeReceiver : OK");

        // Both callbacks check the same guard first and do nothing unless legislation is active
        // and the active database is not null.
        SystemChangeReceiver.getInstance().setOnSystemConfigChange(new SystemChangeReceiver.OnSystemConfigChange() {
            @Override
            public void onNetworkStateChanged(int status) {
                if (Legislation.isActive() && !DatabaseMaster.getInstance().isActiveDatabaseNull()) {
                    // A status of -1 records only the start of offline mode. Any other status, for
                    // example 1, records three events in order: end of offline mode, forced resend
                    // to the central system, and centralisation after degraded mode.
                    NFEvenement evenement = (status == -1 ? NFEvenement.DEBUT_HORS_CONNEXION : NFEvenement.FIN_HORS_CONNEXION);

                    try {
                        JetNF.tracer(evenement);
                        if (status != -1) {
                            JetNF.tracer(NFEvenement.RENVOI_FORCE_SYSTEME_CENTRAL);
                            JetNF.tracer(NFEvenement.CENTRALISATION_DONNEES_APRES_DEGRADE);
                        }
                    } catch (Exception e) {
                        // A failure while tracing is logged here and does not leave the callback.
                        Log_Dev.general.e(AbstractApplication.this.getClass(), "NetworkChangeReceiver#onNetworkStateChanged", e);
                    }
                }
            }

            @Override
            public void onDateChanged(Date oldDate, Date newDate) {
                if (Legislation.isActive() && !DatabaseMaster.getInstance().isActiveDatabaseNull()) {
                    try {
                        Log_Dev.nf.i(AbstractApplication.class, "onDateChanged");
                        // Archiving runs on a new thread, so the callback goes on to the
                        // backward-date check without waiting for it.
                        Utils.ThreadUtils.createAndStart(AbstractApplication.class, "onDateChanged", () -> Legislation.getInstance().autoArchivageNF());
                        // Only a backward move is traced as an integrity fault. For example, old
                        // 10:00 and new 09:00 is traced, while old 09:00 and new 10:00 only
                        // triggers archiving.
                        if(newDate.before(oldDate)) {
                            Log_Dev.nf.w(AbstractApplication.class, "onDateChanged", "Retour en arrière sur la date, avant " + String.valueOf(oldDate) + " / après " + String.valueOf(newDate));
                            JetNF.tracerJetDefautIntegrite(oldDate, newDate);
                        }
                    } catch (Exception e) {
                        Log_Dev.general.e(AbstractApplication.class, "onDateChanged", e);
                    }
                }
            }
        });
        Log_Dev.start.i(getClass(), "onCreate", "NetworkChangeReceiver set listener : OK");

        // The database base path comes from the subclass hook getBaseDbPath.
        LMBDatabase.getInstance().setBaseDbPath(getBaseDbPath());
        Log_Dev.start.i(getClass(), "onCreate", "Set db migration manager : OK");

        // The ping is scheduled only after the listener and the database path are set.
        Ping.schedulePing();
        Log_Dev.start.i(getClass(), "onCreate", "Ping schedule : OK");

        // Configure Calligraphy (une librairie utilisée qui s'occupe du CustomFont)

        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/OpenSans-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        Log_Dev.start.i(getClass(), "onCreate", "Calligraphy setup : OK");

        // Set the global TypefaceSpan for TextStyles
        TypefaceManager.addTextStyleExtractor(OpenSansTextStyleExtractor.getInstance());
        Log_Dev.start.i(getClass(), "onCreate", "TypefaceManager add text style : OK");

        // The certificate number, UUID and minimum allowed version are each taken from a subclass
        // hook and stored in a static or singleton holder.
        Legislation.getInstance().setNumCertificat(getNumCertification());
        Log_Dev.start.i(getClass(), "onCreate", "NF set numCertificat : OK");

        LMBUUID.lmbUuid = getLMBUuid();
        Log_Dev.start.i(getClass(), "onCreate", "LMBUUID init : OK");

        LMBVersionning.setLmbMinVersionAllowed(getMinVersionAllowed());
        Log_Dev.start.i(getClass(), "onCreate", "LMBVersionning init : OK");

        AfficheurManager.getINSTANCE().init();
        Log_Dev.start.i(getClass(), "onCreate", "AfficheurManager init : OK");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // This only asks the runtime for a collection; the JVM may ignore the request.
        Runtime.getRuntime().gc();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Language is re-initialised only when the new configuration's locale differs from the one
        // RoverCashLanguage reports as current.
        if(!newConfig.locale.equals(RoverCashLanguage.getCurrentLocale())){
            RoverCashLanguage.initForSelectedLanguage(getApplicationContext());
        }
    }

    /**
     * Returns the application object itself, not a base or activity context.
     */
    public Context getContext(){
        return this;
    }

    protected abstract String getApplicationName();

    protected abstract RCCommons.AppTheme getAppTheme();

    protected abstract String getBaseDbPath();

    protected abstract CoreInjector getCoreInjector();

    protected abstract String getNumCertification();

    protected abstract LMBUUID getLMBUuid();

    protected abstract LMBVersionning.Version getMinVersionAllowed();

    /**
     * Wraps the default handler that was in place when it was installed, and decides whether to
     * exit, swallow the error or delegate it.
     */
    private static class RoverCashUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

        private static void init(Thread.UncaughtExceptionHandler defaultHandler){
            // Skips installation if this handler is already the default. Otherwise a second call
            // would wrap the first instance, and every error would be logged twice.
            if (defaultHandler instanceof RoverCashUncaughtExceptionHandler) {
                return;
            }
            Thread.setDefaultUncaughtExceptionHandler(new RoverCashUncaughtExceptionHandler(defaultHandler));
        }

        public RoverCashUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler){
            mDefaultUncaughtExceptionHandler = defaultHandler;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            if(e != null) {
                try {
                    // The log message comes from the cause when one exists and from the throwable
                    // itself otherwise. A failure while logging is caught so the exit or
                    // delegation step below still runs.
                    Log_Dev.general.f(AbstractApplication.class, "uncaughtException", e.getCause() == null ? e.getMessage() : e.getCause().getMessage(), e);
                } catch (Exception e2) {
                    Log_Dev.general.e(AbstractApplication.class, "uncaughtException", "Erreur lors de la génération du log");
                }
            }

            // When the flag is set, every uncaught exception ends the process, and the previous
            // handler is never called.
            if(hasBeenStop){
                Log_Dev.general.w(AbstractApplication.class, "uncaughtException", "Sortie de veille, on kill, ce qui permet de redémarrer l'app");
                // Permet de redémarrer l'application
                System.exit(0);
            }
            else {
                // A TimeoutException on the thread named FinalizerWatchdogDaemon is logged as a
                // warning and swallowed, so the previous handler never sees it.
                if (t != null && "FinalizerWatchdogDaemon".equals(t.getName()) && e instanceof TimeoutException) {
                    Log_Dev.general.w(AbstractApplication.class, "uncaughtException", "Erreur de FinalizerWatchdogDaemon");
                    return;
                }
                // All remaining errors go to the handler that was the default before this one was
                // installed.
                mDefaultUncaughtExceptionHandler.uncaughtException(t, e);
            }
        }
    }
}
