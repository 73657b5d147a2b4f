/*
 * Turns incoming live-maintenance messages (cloture, reinstall, restart, restore, save) into event
 * objects, persists them, and runs them as chains of backup, upload and terminal-closure steps.
 * isEventReceived builds the event through get, calls save so the queue row is marked 2 and the
 * event JSON lands in PENDING_EVENT, then posts the event with the EVENT mask to
 * RoverCashMessageImportantService. A run starts with execute, which stores the context and UI
 * listener before launchTask. The shared helpers generateSaveAndSend, sendSave and clotureTerminal
 * report back through the private EventListener. Ending through pendingEventSuccess or
 * pendingEventFail clears PENDING_EVENT, marks the row 1, queues an LMBEvent and notifies the UI
 * listener, while checkPendingEvent rebuilds an unfinished event after the app restarts.
 */
package fr.zalritia.core.connecteurs.esb2.event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.PopupDatas;
import fr.zalritia.core.R;
import fr.zalritia.core.appHealth.archives.AppArchiveManager;
import fr.zalritia.core.appHealth.archives.ArchivesTables;
import fr.zalritia.core.appHealth.archives.backup.Sauvegardes;
import fr.zalritia.core.appHealth.archives.backup.SaveManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.connecteurs.esb2.LMBMessage;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageImportantService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBEventMaker;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.process.TerminalClotureProcess;
import fr.zalritia.core.process.restauration.SauvegardeRestoreProcess;
import fr.zalritia.core.process.restauration.SotiUtils;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.tpe.utils.Utils;

import java.time.LocalDateTime;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gestion des events de maintenance live
 * Event restore, save, cloture, reinstall, restart
 * <p>
 * Process  :
 * reception d'un message :
 * - check si le message est un event de maintenance --> creation la bonne instance de PendingEvent
 * - marque le message comme en cours dans la base et le sauvegarde sous format json dans PENDING_EVENT
 * - poste un message au service RoverCashMessageImportantService pour que l'event soit executé
 * <p>
 * Stockage des events :
 * - les event pending sont stockés dans la variable PENDING_EVENT
 * - a la fin du traitement le message est marqué traité et PENDING_EVENT est vidé
 * <p>
 * ATTENTION l'execution de l'event nécessite d'avoir le pendingListener a jour sinon impossible d'afficher l'ui
 */

public class PendingESBEventManager {

    /**
     * UI side of an event run, handed to execute; the steps report progress, prompts and the final
     * outcome through it.
     */
    public interface PendingEventListener {
        void onDone();

        void onFail(String workingTask);

        /**
         * The defaults only log. An implementation that does not override displayYesNoPopup or
         * displayReinstallationMessage never calls the given callback, so retry prompts and V6
         * reinstalls stop at that point.
         */
        default void displayProgress(String workingTask, int percent) {
            Log_Dev.general.w(PendingESBEventManager.class, "displayProgress", "Not implemented");
        }

        default void displayReinstallationMessage(reinstall.Origine origine, Runnable onClick) {
            Log_Dev.general.w(PendingESBEventManager.class, "displayReinstallationMessage", "Not implemented");
        }

        default void displayYesNoPopup(PopupDatas.YesNo yesNo) {
            Log_Dev.general.w(PendingESBEventManager.class, "displayYesNoPopup", "Not implemented");
        }

        /**
         * Unlike the other defaults, this one runs onClick at once, so the flow carries on without
         * any popup.
         */
        default void displayMessagePopup(String message, Runnable onClick) {
            Log_Dev.general.w(PendingESBEventManager.class, "displayYesNoPopup", "Not implemented");
            onClick.run();
        }

        /**
         * Called by a reinstall once its terminal closure succeeds, with the active profile's app
         * URL and activation code.
         */
        default void startSynchronisation(String url, String code) {
            Log_Dev.general.w(PendingESBEventManager.class, "startSynchronisation", "Not implemented");
        }
    }

    /**
     * Internal step-completion callback used to chain generation, upload and closure; the event
     * classes turn it into pendingEventSuccess, pendingEventFail or a direct UI listener call.
     */
    private interface EventListener {
        void onSucces();

        void onFail(String workingTask);
    }

    /**
     * Test si l'event est une maintenance
     *
     * @return true si l'event est une maintenance
     */
    public static boolean isEventReceived(LMBMessage message) {
        // get returns null for any event name outside the five maintenance names, which makes this
        // method return false.
        PendingEvent pendingEvent = get(message);
        if (pendingEvent != null) {
            Log_Dev.general.i(PendingESBEventManager.class, "isEventReceived", "Reception d'un event : " + message.getEventName() + " : " + message.getMessage());
            // Persisted before posting, so if the app dies before or during execution,
            // checkPendingEvent can rebuild the event from PENDING_EVENT.
            pendingEvent.save();
            // The Message targets a main-looper Handler, carries MSMasks.EVENT as what, -1 for
            // both args, and the event itself as obj.
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.EVENT, -1, -1, pendingEvent);
            RoverCashMessageImportantService.getInstance().post(msg);
            return true;
        }
        return false;
    }

    /**
     * Gere la sauvegarde si l'app meurt en cours de maintenance
     */
    public static PendingEvent checkPendingEvent() {
        // PENDING_EVENT holds the JSON written by MaintenanceEvent.save; a null or empty map means
        // no event was left unfinished.
        HashMap<String, Object> messageStub = JsonUtils.jsonToMap(RoverCashVariableInstance.PENDING_EVENT.get());
        LMBMessage message = null;
        // The Soti save file is only considered when nothing is stored. It yields a local,
        // restore-content, live save, flagged so that launchTask clears that file first.
        if ((messageStub == null || messageStub.isEmpty()) && SotiUtils.checkSotiSaveFile()) {
            Log_Dev.maintenance.i(PendingESBEventManager.class, "checkPendingEvent", "Un event sotti est présent");
            save saveEvent = new save(Sauvegardes.ContentType.restore, Sauvegardes.Destination.local, Sauvegardes.SaveType.live);
            saveEvent.sottiFlag = true;
            return saveEvent;
        } else if (messageStub != null && !messageStub.isEmpty()) {
            // The stored event is turned back into a message and re-dispatched through get, so it
            // is rebuilt the same way as a freshly received one.
            message = LMBMessage.mapToMessage(messageStub);
            Log_Dev.maintenance.i(PendingESBEventManager.class, "checkPendingEvent", "Un event doit etre traité: " + messageStub.toString());
            return get(message);
        }
        return null;
    }

    /**
     * Crée la classe Event selon le nom du message
     */
    public static PendingEvent get(LMBMessage message) {
        // A string switch throws NullPointerException if the event name is null; any unmatched
        // name falls through to null.
        switch (message.getEventName()) {
            case "live_maintenance.cloture":
                return new cloture(message.getId_message());
            case "live_maintenance.reinstall":
                return new reinstall(message.getId_message(), message.getMessage());
            case "live_maintenance.restart":
                return new restart(message.getId_message());
            case "live_maintenance.restore":
                // Only restore ignores the message id; it reads folder_path from the payload
                // instead.
                return new restore(message.getMessage());
            case "live_maintenance.save":
                // Overwrites any save_type in the payload with live before the constructor parses
                // it, so the constructor reads the live type rather than the sender's value.
                Utils.JSONUtils.put(message.getMessage(), "save_type", Sauvegardes.SaveType.live);
                return new save(message.getId_message(), message.getMessage());
        }
        return null;
    }

    /*******
     *
     * Class des events pending
     *
     *******/

    /**
     * Event maintenance save
     */
    public static class save extends MaintenanceEvent {
        /**
         * Backup parameters; all three are written into the persisted payload, and saveType also
         * feeds getParams.
         */
        Sauvegardes.ContentType contentType;
        Sauvegardes.Destination destination;
        Sauvegardes.SaveType saveType;
        /**
         * Set only on the Soti recovery path in checkPendingEvent; it makes launchTask clear the
         * Soti save file.
         */
        boolean sottiFlag = false;

        /**
         * Used for Soti recovery; takes -1 instead of a message id, so no queue message is
         * attached.
         */
        public save(Sauvegardes.ContentType contentType, Sauvegardes.Destination destination, Sauvegardes.SaveType saveType) {
            super("live_maintenance.save", -1L);
            this.contentType = contentType;
            this.destination = destination;
            this.saveType = saveType;
        }

        public save(Long id, JSONObject message) {
            super("live_maintenance.save", id);
            this.contentType = Sauvegardes.ContentType.get(GetterUtil.getString(message, "content_type"));
            this.destination = Sauvegardes.Destination.get(GetterUtil.getString(message, "destination"));
            this.saveType = Sauvegardes.SaveType.get(GetterUtil.getString(message, "save_type"));
            // A local destination forces restore content, which also makes canBeLiveExecuted
            // return false for local saves.
            if (destination == Sauvegardes.Destination.local) {
                contentType = Sauvegardes.ContentType.restore;
            }
            Log_Dev.maintenance.i(PendingESBEventManager.class, "save#save", message.toString());
        }

        @Override
        protected JSONObject getMessage() {
            // Extends the base empty payload, so a rebuilt save keeps the same content type,
            // destination and save type.
            JSONObject message = super.getMessage();
            try {
                message.put("content_type", contentType.name());
                message.put("destination", destination.name());
                message.put("save_type", saveType.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return message;
        }

        @Override
        public Map<String, Object> getParams() {
            Map<String, Object> params = super.getParams();
            // Adds the save type to the date and ok/ko status recorded in the LMBEvent.
            params.put("save_type", saveType.getType());
            return params;
        }

        @Override
        public boolean canBeLiveExecuted() {
            // Only partial-content saves are runnable live; any other content type reports false.
            return contentType == Sauvegardes.ContentType.partial;
        }

        @Override
        public void launchTask(Context context, PendingEventListener pendingListener) {
            Log_Dev.maintenance.i(PendingESBEventManager.class, "save#launchTask", "Lancement de la sauvegarde ContentType " + contentType + " destination " + destination);
            // Consumes the Soti file that triggered this recovery before generation starts.
            if (sottiFlag) {
                SotiUtils.clearSotiSaveFile();
            }
            // For a local destination, generateSaveAndSend clears PENDING_EVENT before onSucces;
            // pendingEventSuccess then clears it again and closes the queue row.
            generateSaveAndSend(contentType, destination, saveType, pendingListener, new EventListener() {
                @Override
                public void onSucces() {
                    Log_Dev.maintenance.i(PendingESBEventManager.class, "save#launchTask", "Génération de la sauvegarde ok");
                    pendingEventSuccess();
                }

                @Override
                public void onFail(String workingTask) {
                    Log_Dev.maintenance.w(PendingESBEventManager.class, "save#launchTask", "Echec de la sauvegarde", false);
                    pendingEventFail(workingTask);
                }
            });
        }
    }

    /**
     * Event de maintenance cloture
     */
    public static class cloture extends MaintenanceEvent {

        public cloture(Long id) {
            super("live_maintenance.cloture", id);
        }

        @Override
        public void launchTask(Context context, PendingEventListener pendingListener) {
            // Uses the default full backup sent to clients_rc. Closure only starts once the upload
            // has succeeded, so a failed upload leaves the terminal data in place.
            generateSaveAndSend(pendingListener, new EventListener() {
                @Override
                public void onSucces() {
                    Log_Dev.maintenance.i(PendingESBEventManager.class, "cloture#execute", "Succés de l'envoi de la sauvegarde");
                    startCloture(context, pendingListener);
                }

                @Override
                public void onFail(String workingTask) {
                    Log_Dev.maintenance.w(PendingESBEventManager.class, "cloture#execute", "Echec de l'envoi de la sauvegarde :  " + workingTask, false);
                    pendingEventFail(workingTask);
                }
            });
        }

        private void startCloture(Context context, PendingEventListener pendingListener) {
            // On success only clearDatas runs. Failures, including an abandoned retry prompt, end
            // through pendingEventFail.
            clotureTerminal(context, pendingListener, TerminalClotureProcess.ClotureType.clotureTerminal, new EventListener() {
                @Override
                public void onSucces() {
                    TerminalClotureProcess.clearDatas(context);
                }

                @Override
                public void onFail(String workingTask) {
                    pendingEventFail(workingTask);
                }
            });
        }
    }

    /**
     * Event de maintenance reinstallation
     */
    public static class reinstall extends MaintenanceEvent {
        static final String ORIGINE = "origine";
        private Origine origine;
        /**
         * Instance-level flags shared by every listener created by repeated start calls, so
         * closure and synchronisation each run at most once per event even if onSucces is reached
         * again.
         */
        private boolean alreadyPassSave = false;
        private boolean alreadyPassCloture = false;

        public reinstall(Long id, Origine origine) {
            super("live_maintenance.reinstall", id);
            this.origine = origine;
        }

        public reinstall(Long id, JSONObject message) {
            super("live_maintenance.reinstall", id);
            try {
                // An origin name not declared in Origine falls back to LMB.
                this.origine = Origine.valueOf(GetterUtil.getString(message, ORIGINE));
            } catch (IllegalArgumentException e) {
                this.origine = Origine.LMB;
            }
        }

        @Override
        public boolean canBeLiveExecuted() {
            // Only a V6 origin is runnable live.
            return origine == Origine.V6;
        }

        @Override
        protected JSONObject getMessage() {
            JSONObject message = super.getMessage();
            try {
                message.put(ORIGINE, origine.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return message;
        }

        @Override
        public void launchTask(Context context, PendingEventListener pendingListener) {
            Log_Dev.maintenance.i(getClass(), "launchTask", "Demande de reinstallation du terminal, origine : " + origine);
            // V6 waits for the user to acknowledge the reinstall message before starting; LMB, RC
            // and any other origin start at once.
            switch (origine) {
                case V6:
                    pendingListener.displayReinstallationMessage(origine, this::start);
                    break;
                case LMB:
                case RC:
                default:
                    start();
            }
        }

        private void start() {
            // Reads the context and pendingListener fields set by execute, so the event must be
            // run through execute, not through launchTask alone. The backup is a local
            // restore-content live save, so nothing is uploaded.
            generateSaveAndSend(Sauvegardes.ContentType.restore, Sauvegardes.Destination.local, Sauvegardes.SaveType.live, pendingListener, new EventListener() {
                @Override
                public void onSucces() {
                    if (alreadyPassSave) {
                        Log_Dev.maintenance.e(PendingESBEventManager.class, "start#onSucces", "Double passage");
                        return;
                    }
                    alreadyPassSave = true;
                    startCloture(context, pendingListener);
                }

                @Override
                public void onFail(String workingTask) {
                    Log_Dev.maintenance.i(PendingESBEventManager.class, "reinstall#execute", "Echec de l'envoi de la sauvegarde");
                    // For V6 the user chooses: yes runs start again with a new backup, while no
                    // calls this listener's onSucces and goes on to closure without a backup.
                    // Other origins end the event as failed.
                    if (origine == Origine.V6) {
                        PopupDatas.YesNo yesNo = new PopupDatas.YesNo(context.getString(R.string.sauvegarde_echec), context.getString(R.string.echec_save_v6), new GetResponse<Boolean>() {
                            @Override
                            public void onResponse(Boolean response) {
                                if (response) {
                                    start();
                                } else {
                                    onSucces();
                                }
                            }
                        });
                        yesNo.yesTxt = R.string.save_retry;
                        yesNo.noTxt = R.string.save_force_maj;
                        // The popup cannot be cancelled, which forces a choice between retrying
                        // and forcing the update.
                        yesNo.cancellable = false;
                        pendingListener.displayYesNoPopup(yesNo);
                    } else {
                        pendingEventFail(workingTask);
                    }
                }
            });
        }


        private void startCloture(Context context, PendingEventListener pendingListener) {
            clotureTerminal(context, pendingListener, TerminalClotureProcess.ClotureType.clotureTerminal, new EventListener() {
                @Override
                public void onSucces() {
                    if (alreadyPassCloture) {
                        Log_Dev.maintenance.e(PendingESBEventManager.class, "startCloture#onFail", "Double passage");
                        return;
                    }
                    alreadyPassCloture = true;
                    // After closure, the active profile's URL and activation code are handed to
                    // the UI to restart synchronisation, with hasToRestart set just before; the
                    // event itself is not ended here.
                    final String url = ProfileHolder.getActive().getAppUrl();
                    final String code = ProfileHolder.getActive().getmAppCodeActivation();
                    ConnecteurManager.hasToRestart = true;
                    pendingListener.startSynchronisation(url, code);
                }

                @Override
                public void onFail(String workingTask) {
                    pendingEventFail(workingTask);
                }
            });
        }

        public enum Origine {
            LMB,
            RC,
            V6
        }
    }

    /**
     * Evenement de maintenance restore
     */
    public static class restore extends MaintenanceEvent {

        /**
         * Payload key holding the folder to restore from.
         */
        private final static String FOLDER_PATH = "folder_path";
        private String filePath;

        public restore(JSONObject message) {
            this(GetterUtil.getString(message, FOLDER_PATH));
        }

        public restore(String folderPath) {
            // Built with id -1 rather than a message id, so its queue status updates target id -1.
            super("live_maintenance.restore", -1L);
            filePath = folderPath;
        }

        @Override
        protected JSONObject getMessage() {
            // Starts from a new object, not the base payload, so only folder_path is stored.
            JSONObject obj = new JSONObject();
            try {
                obj.put(FOLDER_PATH, filePath);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        @Override
        public void launchTask(Context context, PendingEventListener pendingListener) {
            // Closes the terminal in saveRestauration mode before restoring from filePath.
            clotureTerminal(context, pendingListener, TerminalClotureProcess.ClotureType.saveRestauration, new EventListener() {
                @Override
                public void onSucces() {
                    SauvegardeRestoreProcess.restaure(context, filePath, new PendingEventListener() {
                        @Override
                        public void onDone() {
                            pendingEventSuccess();
                        }

                        @Override
                        public void onFail(String workingTask) {
                            // A restore failure goes straight to the UI listener without
                            // pendingEventFail, so PENDING_EVENT and the queue status are not
                            // reset on this path.
                            pendingListener.onFail(workingTask);
                        }
                    });
                }

                @Override
                public void onFail(String workingTask) {
                    // Records a failed restore action in the Soti state before reporting the
                    // failure.
                    SotiUtils.saveRestoreAction(false, null);
                    pendingListener.onFail(workingTask);
                }
            });
        }
    }

    /**
     * Event restart
     */
    private static class restart extends MaintenanceEvent {

        public restart(Long id) {
            super("live_maintenance.restart", id);
        }

        @Override
        public void launchTask(Context context, PendingEventListener pendingListener) {
            Log_Dev.maintenance.i(this.getClass(), "execute", "Exécution de l'event restart");
            // Nothing to do beyond the success bookkeeping: the row is closed and the UI is told
            // the run is done.
            pendingEventSuccess();
        }
    }

    /*******
     *
     * Parent class
     *
     *******/

    public static abstract class PendingEvent implements LMBEventMaker {
        /**
         * Message type name, also used as the LMBEvent model name and as toString.
         */
        protected String evtName;
        protected long idMessage;
        /**
         * context and pendingListener stay null until execute sets them; pendingEventSuccess and
         * pendingEventFail dereference pendingListener.
         */
        protected Context context;
        protected PendingEventListener pendingListener;
        /**
         * Default value for canBeLiveExecuted; MaintenanceEvent always passes false.
         */
        private boolean liveManagement;
        /**
         * Read by getParams when the LMBEvent is queued, to record ok or ko.
         */
        private boolean success;

        public PendingEvent(String eventName, Long idMessage, boolean liveManagement) {
            this.evtName = eventName;
            this.idMessage = idMessage;
            this.liveManagement = liveManagement;
        }

        public abstract void save();

        public boolean canBeLiveExecuted() {
            return liveManagement;
        }

        public void execute(Context context, PendingEventListener pendingListener) {
            // Traces a maintenance follow-up entry named after the event before anything runs.
            JetNF.tracer(NFEvenement.SUIVI_MAINTENANCE, getEvtModelName());
            this.context = context;
            this.pendingListener = pendingListener;
            launchTask(context, pendingListener);
        }

        public abstract void launchTask(Context context, PendingEventListener pendingListener);

        /**
         * Succés de la maintenance, le contenu de PENDING_EVENT dans les prefs est vidé
         */
        public void pendingEventSuccess() {
            // The row goes from 2 (in progress, set by save) to 1. success must be set before
            // queueEvent so that getParams records ok.
            RoverCashVariableInstance.PENDING_EVENT.set(null);
            QueryExecutor.rawQuery("UPDATE esb_reception_queue SET statut = 1 WHERE id = " + idMessage);
            success = true;
            queueEvent();
            pendingListener.onDone();
        }

        /**
         * Echec de la maintenance le contenu de PENDING_EVENT dans les prefs est vidé
         */
        protected void pendingEventFail(String workingTask) {
            // Same bookkeeping as on success, including statut 1, so a failed event is not rebuilt
            // by checkPendingEvent; only the ok/ko flag and the listener callback differ.
            RoverCashVariableInstance.PENDING_EVENT.set(null);
            QueryExecutor.rawQuery("UPDATE esb_reception_queue SET statut = 1 WHERE id = " + idMessage);
            success = false;
            queueEvent();
            pendingListener.onFail(workingTask);
        }

        private void queueEvent() {
            // This event is the maker, so its getParams and getEvtModelName supply the recorded
            // data.
            new LMBEvent(LMBEvent.Type.CUSTOM, this).save();
        }

        @Override
        public String getRefLmb() {
            return "";
        }

        @Override
        public String getEvtModelName() {
            return evtName;
        }

        @Override
        public Map<String, Object> getParams() {
            Map<String, Object> map = new HashMap<>();
            // The processing time is the moment the LMBEvent is built, formatted for requests.
            map.put("date_traitement", LMBDateFormatters.getDateTimeFormatterForRequest().format(LocalDateTime.now()));
            map.put("statut", success ? "ok" : "ko");
            return map;
        }

        @Override
        public Map<String, Object> getMapForEDI() {
            // EDI receives the same map as the event params.
            return getParams();
        }

        @Override
        public String toString() {
            return evtName;
        }

        @Override
        public int getIdRefType() {
            return 0;
        }
    }

    /**
     * Base for all five event types here. It marks them as not live-runnable by default and
     * persists them as JSON.
     */
    private abstract static class MaintenanceEvent extends PendingEvent {

        public MaintenanceEvent(String eventName, Long idMessage) {
            super(eventName, idMessage, false);
        }

        @Override
        public void save() {
            // The JSON {ref_msg_type, id, message} is what checkPendingEvent reads back from
            // PENDING_EVENT; statut 2 flags the queue row as in progress.
            JSONObject eventJson = toJson();
            QueryExecutor.rawQuery("UPDATE esb_reception_queue SET statut = 2 WHERE id = " + idMessage);
            RoverCashVariableInstance.PENDING_EVENT.set(eventJson);
            Log_Dev.maintenance.i(PendingESBEventManager.class, "checkPendingEvent", "Savegarde de l'evenement a traité : " + toJson());
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("ref_msg_type", evtName);
                obj.put("id", idMessage);
                obj.put("message", getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        /**
         * Payload hook; subclasses add their own keys to it or, like restore, replace it.
         */
        protected JSONObject getMessage() {
            return new JSONObject();
        }

    }


    /**
     * Default used by cloture: full content sent to clients_rc as a live save.
     */
    private static void generateSaveAndSend(PendingEventListener pendingListener, EventListener listener) {
        generateSaveAndSend(Sauvegardes.ContentType.full, Sauvegardes.Destination.clients_rc, Sauvegardes.SaveType.live, pendingListener, listener);
    }

    private static void generateSaveAndSend(Sauvegardes.ContentType contentType, Sauvegardes.Destination destination, Sauvegardes.SaveType saveType, PendingEventListener pendingListener, EventListener listener) {
        Log_Dev.maintenance.d(PendingESBEventManager.class, "generateSaveAndSend", "ContentType " + contentType + " Destination " + destination);
        // The backup row is inserted with archivage status first, so the generated archive is tied
        // to its database id.
        Sauvegardes save = new Sauvegardes(ArchivesTables.ArchiveStatut.archivage, saveType, contentType, destination);
        long id = QueryExecutor.rawInsert("sauvegardes", save.getContentValues());
        save.setId(id);
        Sauvegardes.generateArchive(save, new Sauvegardes.SauvegardeGenerationListener() {
            @Override
            public void onProgress(int total) {
                pendingListener.displayProgress("Génération d'une sauvegarde", total);
            }

            @Override
            public void onEnd(SQLiteDatabase localDB, Sauvegardes sauvegarde, File file, boolean success) {
                Log_Dev.maintenance.i(PendingESBEventManager.class, "generateSave", "Génération success : " + success);
                // Non-local destinations go on to the upload. A local backup is finished here by
                // recording the file size, clearing PENDING_EVENT and reporting success.
                if (success) {
                    if (sauvegarde.destination != Sauvegardes.Destination.local) {
                        sendSave(sauvegarde, file, pendingListener, listener);
                    } else {
                        sauvegarde.setOnSuccess(file.length());
                        RoverCashVariableInstance.PENDING_EVENT.set(null);
                        listener.onSucces();
                    }
                } else {
                    // A failed restore-content generation is recorded with the file's
                    // last-modified date, or the epoch when no file was produced.
                    if (contentType == Sauvegardes.ContentType.restore) {
                        SotiUtils.saveSaveAction(false, new Date(file != null ? file.lastModified() : 0L));
                    }
                    listener.onFail("Echec de la génération de la sauvegarde");
                }
            }
        });
    }


    /**
     * Envoie l'archive de sauvegarde générée
     */
    private static void sendSave(Sauvegardes save, File file, PendingEventListener pendingEventListener, EventListener successListener) {
        // A null file ends as a generation failure, with no upload attempted.
        if (file != null) {
            Log_Dev.maintenance.i(PendingESBEventManager.class, "sendSave", "Préparation de l'envoi de la sauvegarde");
            SaveManager.getInstance().sendArchive(save, file, new AppArchiveManager.ArchiveSendingListener<Sauvegardes>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgressUpload(long batch, long total) {
                    // Progress passes the batch count converted with GetterUtil.getInt, not a
                    // percentage of total.
                    pendingEventListener.displayProgress("Envoi de la sauvegarde...", GetterUtil.getInt(batch));
                }

                @Override
                public void onSuccess() {
                    Log_Dev.maintenance.i(PendingESBEventManager.class, "sendSave", "Succés de l'envoi de la sauvegarde");
                    successListener.onSucces();
                }

                @Override
                public void onFail(Sauvegardes save, String workingTask) {
                    // The sender's failure text is replaced by a fixed message.
                    successListener.onFail("Echec de l'envoi de la sauvegarde");
                }
            });
        } else {
            Log_Dev.maintenance.w(PendingESBEventManager.class, "sendSave", "Echec de la génération de l'archive", false);
            successListener.onFail("Echec de la génération de la sauvegarde");
        }
    }

    private static void clotureTerminal(Context context, PendingEventListener pendingListener, TerminalClotureProcess.ClotureType clotureType, EventListener listener) {
        // Traces a data purge before the closure process starts.
        JetNF.tracer(NFEvenement.PURGE_DONNEES);
        Log_Dev.maintenance.i(PendingESBEventManager.class, "cloture#startCloture", "Cloture du terminal");
        final TerminalClotureProcess process = new TerminalClotureProcess(context, clotureType);
        process.start(new TerminalClotureProcess.ClotureListener() {
            @Override
            public void onSuccess() {
                listener.onSucces();
            }

            @Override
            public void displayTask(String workingTask) {
                // Step names are shown with -1 as the percent value.
                pendingListener.displayProgress(workingTask, -1);
            }

            @Override
            public void onFailed(String workingTask) {
                listener.onFail(workingTask);
            }

            @Override
            public void onStepFailed(String workingTask) {
                // A failed step does not end the process; the user is asked whether to retry it on
                // the same process instance.
                askRetry(pendingListener, process, workingTask, listener);
            }
        });
    }

    private static void askRetry(PendingEventListener pendingListener, TerminalClotureProcess process, String workingTask, EventListener listener) {
        pendingListener.displayYesNoPopup(new PopupDatas.YesNo("Erreur", "La tâche suivante a échoué :\n" + workingTask, new GetResponse<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                if (response) {
                    // Yes retries only the step that failed; no fails the chain with a message
                    // naming that step.
                    process.retryCurrentTask();
                } else {
                    listener.onFail("Abandont de la tâche: " + workingTask);
                }
            }
        }));
    }


}
