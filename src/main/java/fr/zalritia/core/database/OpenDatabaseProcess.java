/*
 * Opens the active profile's SQLite database and runs the startup steps that must happen before
 * the app uses it. open calls simpleOpen. When manageArchiveAndEvents is set, it then runs either
 * one pending event or the archive steps, each of which ends in onOpenningEnded. onOpenningEnded
 * moves to the main looper and replays queued reception rows with statut 3 one after another. It
 * then restarts the connectors and calls the listener's onDatabaseReady. The whole sequence
 * reports progress, popups and failure through the OpenningProcessListener given to open.
 */
package fr.zalritia.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.PopupDatas;
import fr.zalritia.core.RCCore;
import fr.zalritia.core.appHealth.archives.AppArchiveManager;
import fr.zalritia.core.appHealth.archives.backup.Sauvegardes;
import fr.zalritia.core.appHealth.archives.backup.SaveManager;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.connecteurs.esb2.LMBMessage;
import fr.zalritia.core.connecteurs.esb2.event.PendingESBEventManager;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class OpenDatabaseProcess {

    private Context context;
    private RoverCashProfile profile;
    private OpenningProcessListener openningProcessListener;
    /**
     * When false, the pending-event and archive checks are skipped and opening goes straight to
     * the bulk replay.
     */
    private boolean manageArchiveAndEvents = true;

    /**
     * Uses manageArchiveAndEvents = true.
     */
    public OpenDatabaseProcess(Context context, RoverCashProfile profile) {
        this(context, profile, true);
    }

    public OpenDatabaseProcess(Context context, RoverCashProfile profile, boolean manageArchiveAndEvents) {
        this.context = context;
        this.profile = profile;
        this.manageArchiveAndEvents = manageArchiveAndEvents;
    }

    /**
     * The listener is stored in a field because the later steps and callbacks report to it.
     */
    public void open(OpenningProcessListener listener){
        this.openningProcessListener = listener;
        simpleOpen(context, profile, new OpenDatabaseListener() {
            @Override
            public void onDatabaseReady(SQLiteDatabase db) {
                if(manageArchiveAndEvents) {
                    onDatabaseOpenned();
                }else{
                    onOpenningEnded();
                }
            }

            @Override
            public void fatalFail() {
                // Only a failure to open the database reaches onFailed. Failures in later steps
                // end in a popup or are skipped, and opening continues.
                listener.onFailed();
            }
        });
    }

    /**
     * Only one branch runs per call. The pending event takes priority over the archive work, and
     * each early return leaves the continuation to that step's own callback, so onOpenningEnded
     * runs once.
     */
    private void onDatabaseOpenned(){
        //On test si il y a un event à jouer
        PendingESBEventManager.PendingEvent event = PendingESBEventManager.checkPendingEvent();
        if(event != null) {
            Log_Dev.start.i(OpenDatabaseProcess.class, "onDatabaseOpenned", "Un event a traiter : " + event.getClass().getSimpleName());
            //On charge le profil actif
            ProfileHolder.getActive().loadProfileDatas(context);
            event.execute(context, new PendingESBEventManager.PendingEventListener() {
                @Override
                public void displayProgress(String message, int progress) {
                    openningProcessListener.displayProgress(message, progress);
                }
                @Override
                public void displayMessagePopup(String message, Runnable onClose) {
                    openningProcessListener.displayPopup(message, onClose);
                }
                @Override
                public void displayReinstallationMessage(PendingESBEventManager.reinstall.Origine origine, Runnable onClose) {
                    openningProcessListener.displayReinstallationMsg(origine, onClose);
                }
                @Override
                public void displayYesNoPopup(PopupDatas.YesNo data) {
                    openningProcessListener.displayYesNoPopup(data);
                }
                @Override
                public void startSynchronisation(String title, String message) {
                    openningProcessListener.startSynchronisation(title, message);
                }

                @Override
                public void onDone() {
                    onOpenningEnded();
                }

                @Override
                public void onFail(String message) {
                    // A failed event shows its message, and opening resumes only once the popup is
                    // closed.
                    openningProcessListener.displayPopup(message, () -> {
                        onOpenningEnded();
                    });
                }
            });
            return;
        }

        //On test si il y a une sauvegarde à faire
        AppArchiveManager.ArchiveActionToDo aatd = SaveManager.getInstance().checkArchiveActionToDo();
        // An INSERT_ROW action is handled first. The check is then repeated, so a GENERATE that
        // follows it is handled in the same pass.
        if (aatd.getAction() == AppArchiveManager.Action.INSERT_ROW) {
            SaveManager.getInstance().manageAction(aatd);
            aatd = SaveManager.getInstance().checkArchiveActionToDo();
        }
        if (aatd.getAction() == AppArchiveManager.Action.GENERATE) {
            Log_Dev.start.i(OpenDatabaseProcess.class, "onDatabaseOpenned", "Une archive doit être généré thread + "+Thread.currentThread().getName());
            Sauvegardes.generateArchive((Sauvegardes) aatd.getArchive(), new Sauvegardes.SauvegardeGenerationListener() {
                @Override
                public void onEnd(final SQLiteDatabase db, Sauvegardes record, File fileDestination, boolean isLastArchive) {
                    // Generation of the archive continues opening through this callback, whatever
                    // its arguments.
                    onOpenningEnded();
                }

                @Override
                public void onProgress(int progress) {
                    openningProcessListener.displayProgress("Génération de la sauvegarde", progress);
                }
            });
            return;
        }
        // Reached when there is no pending event and no archive to generate.
        onOpenningEnded();
    }

    private void onOpenningEnded(){
        // Posted to the main looper, so the replay and the final callbacks run on the main thread
        // whatever thread called this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Rows of the reception queue with statut 3 are replayed here before the app is
                // reported ready.
                List<HashMap<String, Object>> hmSyncBulkElem = QueryExecutor.rawSelect("SELECT * FROM esb_reception_queue WHERE statut = 3");
                if(hmSyncBulkElem != null && hmSyncBulkElem.size() > 0){
                    Log_Dev.synchro_bulk.i(OpenDatabaseProcess.class, "onOpenningEnded", "Synchro bulk a faire au lancement de l'application");
                    startBulkMessage(hmSyncBulkElem);
                }else{
                    end();
                }
            }

            // Consumes the list from its head, one row per call, and recurses after each event's
            // onDone or onFail, or at once when no event maps to the row. Example: three rows are
            // handled in order, and end runs once after the third.
            private void startBulkMessage(List<HashMap<String, Object>> hmSyncBulkElem){
                Log_Dev.synchro_bulk.i(OpenDatabaseProcess.class, "startBulkMessage", "Synchro bulk debut");
                // remove(0) shrinks the shared list, and that size is what stops the recursion.
                PendingESBEventManager.PendingEvent event = PendingESBEventManager.get(LMBMessage.mapToMessage(hmSyncBulkElem.remove(0)));
                if(event != null){
                    event.execute(context, new PendingESBEventManager.PendingEventListener() {
                        @Override
                        public void onDone() {
                            if(hmSyncBulkElem.size() > 0) startBulkMessage(hmSyncBulkElem);
                            else{
                                Log_Dev.synchro_bulk.i(OpenDatabaseProcess.class, "onOpenningEnded", "Synchro bulk finie");
                                end();
                            }
                        }

                        @Override
                        public void onFail(String message) {
                            if(hmSyncBulkElem.size() > 0) startBulkMessage(hmSyncBulkElem);
                            else{
                                Log_Dev.synchro_bulk.i(OpenDatabaseProcess.class, "onOpenningEnded", "Synchro bulk finie");
                                end();
                            }
                        }
                    });
                }else{
                    if(hmSyncBulkElem.size() > 0) startBulkMessage(hmSyncBulkElem);
                    else{
                        Log_Dev.start.i(OpenDatabaseProcess.class, "onOpenningEnded", "Synchro bulk finie");
                        end();
                    }
                }
            }

            // Connectors restart before the listener is told the database is ready. checkLMBState
            // is posted to the main looper, so it runs after this runnable, after onDatabaseReady.
            private void end(){
                Log_Dev.synchro_bulk.i(OpenDatabaseProcess.class, "onOpenningEnded", "Fin du processus d'ouverture de la bdd");
                ConnecteurManager.getInstance().restart();
                new Handler(Looper.getMainLooper()).post(RCCore::checkLMBState);
                openningProcessListener.onDatabaseReady();
            }
        });
    }

    /**
     * The file is <dbid>.db under the app's databases directory. OPEN_READWRITE without the create
     * flag makes openDatabase throw if the file cannot be opened, which ends in fatalFail.
     */
    public static void simpleOpen(Context context, RoverCashProfile profile, OpenDatabaseListener listener) {
        String dbFile = profile.getDbid() + ".db";
        String destFile = null;
        destFile = context.getApplicationInfo().dataDir + "/databases/" + dbFile;
        Log_Dev.start.i(OpenDatabaseProcess.class, "simpleOpen", "Debut du processus d'ouverture de la bdd path :" + destFile+ " thread + "+Thread.currentThread().getName());
        SQLiteDatabase db = null;
        try {
            Log_Dev.start.i(OpenDatabaseProcess.class, "simpleOpen", "Ouverture de la base de donnée thread + "+Thread.currentThread().getName());
            db = SQLiteDatabase.openDatabase(destFile, null, SQLiteDatabase.OPEN_READWRITE);
            DatabaseMaster m = DatabaseMaster.getInstance();
            // If DatabaseMaster already holds a database with this path, the update scripts are
            // skipped, the newly opened handle is closed and the held one goes to the listener.
            if (m.getDatabase() != null && m.getPath().matches(db.getPath())) {
                Log_Dev.start.i(OpenDatabaseProcess.class, "simpleOpen", "La bdd est déjà chargée");
                Log_Dev.start.i(OpenDatabaseProcess.class, "simpleOpen", "Fin du processus d'ouverture de la bdd thread + "+Thread.currentThread().getName());
                db.close();
                db = null;
                listener.onDatabaseReady(m.getDatabase());
            } else {
                Log_Dev.start.i(OpenDatabaseProcess.class, "simpleOpen", "Début de passage des scripts de maj");
                // manageUpdates returns the handle that becomes the active database and goes to
                // the listener. This may be a different object from the one just opened.
                db = LMBDatabase.manageUpdates(db); //Lance le processus de mise à jour
                DatabaseMaster.getInstance().setActiveDatabase(db);
                Log_Dev.start.i(OpenDatabaseProcess.class, "simpleOpen", "Base de donnée prête");
                listener.onDatabaseReady(db);
            }
        } catch (Exception e) {
            Log_Dev.start.e(OpenDatabaseProcess.class, "simpleOpen", e.getMessage(), e);
            // Any exception in the try block leads here, including one thrown from the listener's
            // onDatabaseReady. The handle opened here is closed if db still holds it, then
            // fatalFail is called.
            if(db != null) db.close();
            listener.fatalFail();
        }
    }

    /**
     * Exactly one of these methods is called per simpleOpen call.
     */
    public interface OpenDatabaseListener{
        void onDatabaseReady(SQLiteDatabase db);
        void fatalFail();
    }

    /**
     * Displays the steps of open and reports how it ends. onDatabaseReady is called on the main
     * thread once all steps have finished.
     */
    public interface OpenningProcessListener{
        void displayProgress(String title, int progress);
        void displayPopup(String message, Runnable onClose);
        void displayReinstallationMsg(PendingESBEventManager.reinstall.Origine origine, Runnable onClose);
        void displayYesNoPopup(PopupDatas.YesNo data);
        void startSynchronisation(String title, String message);
        void onDatabaseReady();
        void onFailed();
    }

}
