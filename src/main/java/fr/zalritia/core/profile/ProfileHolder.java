/*
 * Keeps the one profile the app is working on and runs the steps that switch to it or load it.
 * Switching marks only the chosen profile as active in the saved profile list and clears the
 * shared caches. It then opens that profile's database through OpenDatabaseProcess and passes each
 * progress or popup event on to a ProfileLoaderListener. Once the database is ready, common
 * migrations run, then the profile data is loaded, archive and backup checks run and the modules
 * are fetched. Only after all of that does the listener get onSucced, so callers must wait for
 * that callback and not for the method to return.
 */
package fr.zalritia.core.profile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.ApplicationInitializer;
import fr.zalritia.core.PopupDatas;
import fr.zalritia.core.appHealth.archives.archiveNF.ArchiveNFManager;
import fr.zalritia.core.appHealth.archives.backup.SaveManager;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.cache.EntrepriseCache;
import fr.zalritia.core.config.cache.UserCache;
import fr.zalritia.core.config.manager.LMBVersionning;
import fr.zalritia.core.config.manager.RoverCashProfiles;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.connecteurs.esb2.LMBDaemonManager;
import fr.zalritia.core.connecteurs.esb2.event.PendingESBEventManager;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.OpenDatabaseProcess;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.marketPlace.modules.GetAllModules;
import fr.zalritia.core.migration.MigrationManager;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.utils.Queuer;

import java.util.List;

public class ProfileHolder
{
    /**
     * Callbacks used while a profile is loaded. Callers must implement the four abstract methods;
     * the default methods only log that they are not implemented, so a listener that skips them
     * never shows those popups or that progress.
     */
    public interface ProfileLoaderListener
    {
        void onPreExecute();
        void message(String msg);
        void onSucced();
        void onFatalOpeningFail();

        default void displayYesNoPopup(PopupDatas.YesNo yesno) {
            Log_Dev.general.w(ProfileHolder.class, "displayYesNoPopup", "Not implemented");
        }
        default void displayPopup(String msg, Runnable runnable) {
            Log_Dev.general.w(ProfileHolder.class, "displayPopup", "Not implemented");
        }
        default void displayReinstallationMessage(PendingESBEventManager.reinstall.Origine origine, Runnable runnable) {
            Log_Dev.general.e(ProfileHolder.class, "displayReinstallationMessage", "Not implemented");
        }
        default void startSynchroReinstall(String labelDetail, String connecteurGuid){
            Log_Dev.general.w(ProfileHolder.class, "startSynchroReinstall", "Not implemented");
        }
        default void displayAchivement(String msg, int max) {
            Log_Dev.general.w(ProfileHolder.class, "displayAchivement", "Not implemented");
        }
    }

    /**
     * Created lazily inside the synchronized getInstance, so at most one holder exists for the
     * process.
     */
    private static ProfileHolder INSTANCE;

    /**
     * Null when no profile is selected. In the listener-based path it is assigned before the
     * database is opened, so getActive already returns the new profile while loading is still
     * running.
     */
    private RoverCashProfile activeProfile;

    public static synchronized ProfileHolder getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ProfileHolder();
        }

        return INSTANCE;
    }

    /**
     * Shortcut for ProfileHolder.getInstance().getActiveProfile().
     *
     * @return The currently active profile or NULL
     */
    public static RoverCashProfile getActive() {
        return ProfileHolder.getInstance().getActiveProfile();
    }

    public static boolean isActiveProfileLMB(){
        RoverCashProfile active = ProfileHolder.getActive();
        return active != null && active.isLMBProfile();
    }

    public RoverCashProfile getActiveProfile() {
        return activeProfile;
    }

    /**
     * Shortcut for checking ProfileHolder.getActive().isDemo() without a null check.
     *
     * @return true if a profile is active and it is a demo profile
     */
    public static boolean isActiveProfileDemo() {
        RoverCashProfile active = getActive();
        return active != null && active.isDemo();
    }

    /**
     * Set only by the listener-based setProfileActive, to the profile that was active before the
     * switch, which may be null; unselectActiveProfile leaves it unchanged.
     */
    public RoverCashProfile lastActiveProfile;

    /**
     * Activates a profile whose database is already open, in one synchronous call. The profile and
     * database are set before onProfileLaunched so the initializer sees both. The profile must not
     * be null, because saveDatas is called on it.
     */
    public void setProfileActive(Context context, RoverCashProfile profile, SQLiteDatabase db) {
        activeProfile = profile;
        DatabaseMaster.getInstance().setActiveDatabase(db);
        ApplicationInitializer.get().onProfileLaunched(context, activeProfile);
        activeProfile.saveDatas();
    }

    public void setProfileActiveForTest(Context context,RoverCashProfile profile, SQLiteDatabase db, float v){
        activeProfile = profile;
        DatabaseMaster.getInstance().setActiveDatabase(db);
        // The float is turned into text by string concatenation, so 2.5f becomes "2.5".
        LMBVersionning.setVersion(v+"");
        ApplicationInitializer.get().onProfileLaunched(context, activeProfile);
        activeProfile.saveDatas();
    }

    /**
     * Does nothing but call onSucced when the requested profile has the same dbid as the active
     * one, so nothing is reloaded. Otherwise it does the full switch and signals the end through
     * the listener, from loadDatabase.
     */
    public void setProfileActive(Context context, RoverCashProfile profile, ProfileLoaderListener listener) {
        if (activeProfile == null || !activeProfile.getDbid().matches(profile.getDbid())) {
            lastActiveProfile = activeProfile;
            listener.onPreExecute();

            // Each saved profile's flag is rewritten, so after the loop only profiles for which
            // isSameAs returns true are active.
            List<RoverCashProfile> allProfiles = RoverCashProfiles.getAllProfiles(true);
            for (RoverCashProfile profils : allProfiles)
                profils.setActive(profils.isSameAs(profile));

            // The mapping and cache contents are cleared before the new profile takes over, so
            // none of the previous profile's data is reused. A NullPointerException from any of
            // these three calls is ignored and the switch goes on.
            try
            {
                MappingManager.getInstance().clearMap();
                EntrepriseCache.invalidateForAllProfiles();
                UserCache.getCache().invalidate();
            }
            catch(NullPointerException e)
            {
                e.getMessage();
            }

            // The updated flags are saved before loading starts, so the choice is remembered even
            // if opening the database later fails.
            RoverCashProfiles.saveProfiles(allProfiles);
            activeProfile = profile;
            loadDatabase(context, listener);
        } else {
            listener.onSucced();
        }

    }

    /**
     * Opens the database for activeProfile. The display callbacks are forwarded one to one to the
     * listener, and only success or failure changes what happens next.
     */
    private void loadDatabase(final Context context, final ProfileLoaderListener listener) {
        Log_Dev.start.d(ProfileHolder.class, "loadDatabase", "Appel de loadDatabase");
        OpenDatabaseProcess p = new OpenDatabaseProcess(context, activeProfile);
        p.open(new OpenDatabaseProcess.OpenningProcessListener()
        {
            @Override
            public void displayProgress(String message, int nb) {
                listener.displayAchivement(message, nb);
            }

            @Override
            public void displayYesNoPopup(PopupDatas.YesNo yesno) {
                listener.displayYesNoPopup(yesno);
            }

            @Override
            public void displayReinstallationMsg(PendingESBEventManager.reinstall.Origine origine, Runnable runnable) {
                listener.displayReinstallationMessage(origine, runnable);
            }

            @Override
            public void displayPopup(String message, Runnable callback) {
                listener.displayPopup(message, callback);
            }

            @Override
            public void startSynchronisation(String labelDetail, String connecteurGuid) {
                listener.startSynchroReinstall(labelDetail ,connecteurGuid);
            }

            @Override
            public void onDatabaseReady()
            {
                // The French user message says that an update is in progress. Profile data is
                // loaded only inside the migration callback, so it is read after the common
                // migrations have finished.
                listener.message("Mise à jours en cours, veuillez patientez");
                MigrationManager.executeCommons(new Runnable() {
                    @Override
                    public void run() {
                        activeProfile.loadProfileDatas(context);
                        realstartingtask(context, listener);
                    }
                });
            }

            @Override
            public void onFailed() {
                // activeProfile is not reset on failure, so it still points at the profile that
                // could not be opened.
                listener.onFatalOpeningFail();
            }
        });
    }

    /**
     * Notifies the initializer and runs the archive check only when Legislation is active. The
     * backup check always runs. Finishing is deferred until the module fetch calls back.
     */
    private void realstartingtask(Context context, final ProfileLoaderListener listener){
        ApplicationInitializer.get().onProfileLaunched(context, activeProfile);
        if (Legislation.isActive())
            ArchiveNFManager.getInstance().checkArchive();
        SaveManager.getInstance().checkArchive();
        new GetAllModules().execute(new Runnable()
        {
            @Override
            public void run() {
                finish(listener);
            }
        });
    }
    private void finish(ProfileLoaderListener listener){
        // Queuer is initialised before onSucced, so listeners can rely on it once they are told
        // the load succeeded.
        Queuer.init();
        listener.onSucced();
    }

    /**
     * Clears the active flag on every saved profile and stops the connectors. It then drops both
     * the active profile and the active database, so getActive returns null afterwards.
     */
    public void unselectActiveProfile() {
        List<RoverCashProfile> allProfiles = RoverCashProfiles.getAllProfiles(true);
        for (RoverCashProfile profils : allProfiles)
            profils.setActive(false);

        RoverCashProfiles.saveProfiles(allProfiles);
        ConnecteurManager.getInstance().stop();
        activeProfile = null;
        DatabaseMaster.getInstance().setActiveDatabase(null);
    }

    /**
     * Handles three cases in order. If a profile is already in memory, onSucced is called and the
     * daemon is restarted after it. Otherwise the first saved profile flagged active is loaded.
     * Failing that, the first profile from getAllProfiles(false) is activated. If that list is
     * empty, no listener method is called at all.
     */
    public void loadActiveProfile(Context context, ProfileLoaderListener listener) {
        if (activeProfile != null) {
            listener.onSucced();
            LMBDaemonManager.getInstance().restart();
        } else {
            List<RoverCashProfile> profils = RoverCashProfiles.getAllProfiles(true);
            for (RoverCashProfile profil : profils) {
                if (profil.isActive()) {
                    activeProfile = profil;
                    loadDatabase(context, listener);
                    return;
                }
            }
            List<RoverCashProfile> allProfile = RoverCashProfiles.getAllProfiles(false);
            if(allProfile.size() > 0)
                setProfileActive(context, allProfile.get(0), listener);
        }
    }
}
