/*
 * Drives the life of one kind of archive: a row is inserted into the subclass's table, a file is
 * generated on a background thread, then the file is uploaded, and the row's status is persisted
 * at each step. Health is derived from the number of whole days since the latest row with status
 * ok. checkArchiveActionToDo inspects the latest row to decide whether to generate, send or do
 * nothing, and hands that decision to the subclass through manageAction. One running flag, shared
 * by generation and sending, stops a second generation while one is in progress. A send that fails
 * on a credentials error is retried once in forced mode before the caller is told it failed.
 */
package fr.zalritia.core.appHealth.archives;

import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.R;
import fr.zalritia.core.appHealth.AppHealthComposite;
import fr.zalritia.core.appHealth.AppHealthState;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.InfosDeviceUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the table and key names, the mapping between rows and ARCHIVE objects, the
 * generator and uploader, the health thresholds and the sendToLmb reporting.
 */
public abstract class AppArchiveManager<ARCHIVE extends ArchivesTables, GENERATOR extends ArchiveGenerator, UPLOADER extends ArchiveUploader>
        extends AppHealthComposite<AppArchiveManager.ArchiveSendingListener> {

    /**
     * Set when generation starts. It is cleared only by a generation error, by a successful
     * upload, or by updateError on any send failure, so after a successful generation it stays set
     * until the following send ends.
     */
    private boolean running = false;

    protected abstract ARCHIVE instanciateArchive(SendingMode mode, ArchiveActionToDo archiveActionToDo);
    protected abstract ARCHIVE instanciateArchiveFromMap(HashMap<String, Object> map);
    protected abstract String getArchiveTableName();
    protected abstract String getArchiveKeyName();
    /**
     * Receives the number of whole days since the latest ok archive, which is always 0 or more
     * here; the case with no ok archive never reaches it.
     */
    protected abstract AppHealthState getAppHealthStateFor(int nbDaysArchiv);
    protected abstract GENERATOR getArchiveGenerator();
    protected abstract UPLOADER getArchiveUploader();
	/**
	 * Called after every final status change in SendingProcess, with the status and error already
	 * set on the archive.
	 */
	protected abstract void sendToLmb(ARCHIVE archive);
    /**
     * When false, checkArchiveActionToDo returns NOTHING without querying the table.
     */
    public abstract boolean needToBeCheck();
    protected abstract void manageAction(ArchiveActionToDo archiveActionToDo);

    // AppHealthComposite
    @Override
    public AppHealthState getHealthState() {
        ARCHIVE a = getLastArchiveOk();

        return getHealthState(a);
    }

    /**
     * A table with no ok archive gives -1 days and is reported as OK rather than as a stale
     * backup.
     */
    public AppHealthState getHealthState(ARCHIVE lastArchive) {
        // Passing null makes getNbDaysWithoutSave query the latest ok archive itself.
        int nbDays = getNbDaysWithoutSave(lastArchive);
        if(nbDays >= 0){//sauvegarde existante
            return getAppHealthStateFor(nbDays);
        }else{//aucune sauvegarde
            return AppHealthState.OK;
        }
    }

    //Util
    public int getNbDaysWithoutSave(ARCHIVE lastArchive){
        if(lastArchive == null){
            lastArchive = getLastArchiveOk();
        }

        if(lastArchive != null) {
            Date lastArchiveDate = lastArchive.getDate();
            // 86400000 is the number of milliseconds in a day, and integer division truncates, so
            // an archive 47 hours old gives 1 day. A date about 30 hours in the future gives -1
            // and is then treated as having no backup.
            return (int) ((System.currentTimeMillis() - lastArchiveDate.getTime()) / 86400000L);
        }else{
            return -1;
        }
    }

    private void send(ARCHIVE archive, File archiveFile, UploaderListener uploaderListener) {
        getArchiveUploader().sendFile(archive, archiveFile, archive.getUploadType(), uploaderListener);
    }

    // DB
    public ARCHIVE getLastArchive(){
        // Takes the row with the highest key whatever its status, unlike the two status-filtered
        // queries below.
        String sql = "SELECT * FROM "+getArchiveTableName()
                +" ORDER BY "+getArchiveKeyName()+" DESC LIMIT 1";
        return getArchive(sql);
    }

    public ARCHIVE getLastArchiveOk(){
        // sqlEscapeString wraps the enum name in SQL quotes so it can be compared with the statut
        // column.
        String sql = "SELECT * FROM "+getArchiveTableName()
                +" WHERE statut = "+ DatabaseUtils.sqlEscapeString(ArchivesTables.ArchiveStatut.ok.name())
                +" ORDER BY "+getArchiveKeyName()+" DESC LIMIT 1";
        return getArchive(sql);
    }

    public ARCHIVE getLastEchecTransfert(){
        String sql = "SELECT * FROM "+getArchiveTableName()
                +" WHERE statut = "+ DatabaseUtils.sqlEscapeString(ArchivesTables.ArchiveStatut.echec_transfert.name())
                +" ORDER BY "+getArchiveKeyName()+" DESC LIMIT 1";
        return getArchive(sql);
    }

    /**
     * Only the first row is mapped; an empty result gives null, which the health methods read as
     * "no archive".
     */
    private ARCHIVE getArchive(String sql){
        List<HashMap<String, Object>> archives = QueryExecutor.rawSelect(sql);
        if(!archives.isEmpty()) {
            return instanciateArchiveFromMap(archives.get(0));
        } else {
            return null;
        }
    }

    //Scénarios généraux
    public void checkArchive() {
        manageAction(checkArchiveActionToDo());
    }

    public ARCHIVE insertRow(){
        // These overloads default to AUTO mode and a null action.
        return insertRow(SendingMode.AUTO);
    }

    public ARCHIVE insertRow(SendingMode sendingMode){
        return insertRow(sendingMode, null);
    }

    public ARCHIVE insertRow(ArchiveActionToDo archiveActionToDo){
        return insertRow(SendingMode.AUTO, archiveActionToDo);
    }

    public ARCHIVE insertRow(SendingMode sendingMode, ArchiveActionToDo archiveActionToDo){
        ARCHIVE archive = instanciateArchive(sendingMode, archiveActionToDo);
        // The id is stored on the archive even when the insert failed and returned a negative
        // value. The archive is returned in both cases, so callers detect the failure from its id.
        Long idSave = QueryExecutor.rawInsert(archive.getSqlTable(), archive.getContentValues());
        archive.setId(idSave);
        if(idSave < 0L){ //Erreur d'insertion
            Log_Dev.sauvegarde.w(getClass(), "insertRow", "Echec de l'insertion de la "+getArchiveTableName());
        }
        else{ //Insertion Ok
            Log_Dev.sauvegarde.i(getClass(), "insertRow", getArchiveTableName()+" "+sendingMode.name()
                +" programmée, id : "+idSave);
        }
        return archive;
    }

    public void generateArchiveFile(ARCHIVE archive, ArchiveGenerator.ArchiveGeneratorListener listener){
    	//limite à 1 process de génération
	    if(running){
			return;
	    }
	    running = true;

        Log_Dev.archive.i(getClass(), "generateArchiveFile", "Génération du fichier d'archive "+archive.type.name());
        // The generator runs on a separate thread, so every callback below, and
        // onArchiveFileGenerated, runs on that thread rather than on the caller's.
        ArchiveGenerator.generateArchiveFile(archive, getArchiveGenerator(), new ArchiveGenerator.ArchiveGeneratorListener() {
            @Override
            public void onSuccess(File archiveFile) {
                // running is left set here; the send that follows is what clears it.
                onArchiveFileGenerated(archive, archiveFile, listener);
            }

            @Override
            public void onArchiveError( UploadArchiveError error) {
                // The error is set on the object but not persisted, and running is cleared so that
                // a new generation can start.
                archive.setArchiveError(error);
	            running = false;
                if (listener != null) {
                    listener.onArchiveError(error);
                }
            }

            @Override
            public void onProgress(int progress) {
                if (listener != null) {
                    listener.onProgress(progress);
                }
            }
        });
    }

    /**
     * Stores the new file path and sets the archive date to the generation time, which
     * getNbDaysWithoutSave later uses once the row is ok, then persists the row before notifying
     * the listener.
     */
    protected void onArchiveFileGenerated(ARCHIVE archive, File archiveFile, ArchiveGenerator.ArchiveGeneratorListener listener){
        archive.setPath(archiveFile.getPath());
        archive.setDate(new Date());
        archive.update();

	    if(listener != null) {
		    listener.onSuccess(archiveFile);
	    }
    }


    public void sendArchive(ARCHIVE archive){
        // Requires a generated archive: a null path makes the File constructor throw.
        sendArchive(archive, new File(archive.getPath()), null);
    }

    public void sendArchive(ARCHIVE archive, ArchiveSendingListener<ARCHIVE> listener){
        sendArchive(archive, new File(archive.getPath()), listener);
    }

    /**
     * Envoi l'archive dont l'objet a été donné en paramètre
     * Le statut de l'archive est setté le fichier d'archive doit
     * déjà exister
     * @param archive l'archive qui est en cours d'envoi
     * @param listener le listener qui doit être notifier des progrès
     */
    public void sendArchive(ARCHIVE archive, File archiveFile, ArchiveSendingListener<ARCHIVE> listener){
        // Each call builds a new SendingProcess, so a forced retry starts again from the transfert
        // status.
        new SendingProcess(archive, archiveFile, listener).execute();
    }

	/**
	 * Example: if the latest row is not ok and the file named in its fichier column exists, the
	 * result is SEND; if that file is missing, the result is GENERATE; if the row is ok or the
	 * table is empty, the result is NOTHING.
	 */
	protected ArchiveActionToDo checkArchiveActionToDo() {
		if (!needToBeCheck()) {
			Log_Dev.sauvegarde.w(getClass(), "checkArchiveActionToDo", "Pas besoins de checker les " + getArchiveTableName());
			return new ArchiveActionToDo(Action.NOTHING);
		}

		// Récupération de la dernière archive
		String sql = "SELECT * FROM " + getArchiveTableName() + " ORDER BY " + getArchiveKeyName() + " DESC LIMIT 1";
		List<HashMap<String, Object>> archiveSaves = QueryExecutor.rawSelect(sql);
		ARCHIVE archive;

		if (!archiveSaves.isEmpty()) {
			HashMap<String, Object> archiveSave = archiveSaves.get(0);
			// Instanciation de l'archive
			archive = instanciateArchiveFromMap(archiveSave);
			// Teste de la présence d'un statut valide
			if (archive.getStatus() != archive.getOkStatut()) {
				// The path is read from the raw fichier column of the row, not through the mapped
				// archive.
				File zipFile = new File(GetterUtil.getString(archiveSave.get("fichier")));
				// Teste de l'existance de l'archive à send
				if (zipFile.exists()) {
					Log_Dev.archive.i(getClass(), "checkArchiveActionToDo", "L'archive existe: on precise qu'il faut l'envoyer");
					return new ArchiveActionToDo(Action.SEND, archive);
				} else {
					Log_Dev.archive.i(getClass(), "checkArchiveActionToDo", "Archive inexistante: il faut la générer");
					return new ArchiveActionToDo(Action.GENERATE, archive);
				}
			} else {
				Log_Dev.sauvegarde.i(getClass(), "checkArchiveActionToDo", "Dernière " + getArchiveTableName() + " trouvé a pour statut OK, id " + GetterUtil.getLong(archiveSave, getArchiveKeyName()));
			}
		} else {
			Log_Dev.sauvegarde.w(getClass(), "checkArchiveActionToDo", "Aucune " + getArchiveTableName() + " trouvé");
		}

		// Reached both when the latest row is ok and when the table has no rows.
		Log_Dev.archive.i(getClass(), "checkArchiveActionToDo", "Le statut de l'archive est OK: on ne fait rien");
		// Pas d'action car tout semble en ordre
		return new ArchiveActionToDo(Action.NOTHING);
	}


	public enum Action{
        NOTHING,
        INSERT_ROW,
        GENERATE,
        SEND;
    }

    public enum SendingMode{
        AUTO(3),
        FORCE(1);

        int countDown;

        SendingMode(int countDown){
            this.countDown = countDown;
        }
    }

    /**
     * Holds the decision that is passed to manageAction. The shorter constructors set the fields
     * they omit to null.
     */
    public static class ArchiveActionToDo{
        Action action;
        ArchivesTables archive;
        InfoSup infoSup;
        String zipPath;

        public ArchiveActionToDo(Action action) {
            this(action, null);
        }
        public ArchiveActionToDo(Action action, ArchivesTables archive) {
            this(action, archive, null);
        }

        public ArchiveActionToDo(Action action, ArchivesTables archive, InfoSup infoSup) {
            this(action, archive, infoSup, null);
        }

        public ArchiveActionToDo(Action action, ArchivesTables archive, InfoSup infoSup, String zipPath) {
            this.action = action;
            this.archive = archive;
            this.infoSup = infoSup;
            this.zipPath = zipPath;
        }

        public Action getAction(){
            return action;
        }

        public ArchivesTables getArchive() {
            return archive;
        }

        public String getZipPath(){
            return zipPath;
        }

        public InfoSup getInfoSup(){
            return infoSup;
        }
    }

	/**
	 * Adapter with empty onStart, onProgressUpload and onFail, so a subclass only has to implement
	 * onSuccess.
	 */
	public static abstract class BasicArchiveSendingListener implements ArchiveSendingListener{
		@Override
		public void onStart(){
		}
		@Override
		public void onProgressUpload(long uploaded, long total){
		}
		@Override
		public void onFail(ArchivesTables archive, String error){
		}
	}

    /**
     * Listener notification :
     * - de la progression d'upload
     * - de la fin du transfert
     */
    public interface ArchiveSendingListener<ARCHIVE extends ArchivesTables>{
		/**
		 * Lors du démarrage du transfert
		 */
		void onStart();
		/**
         * Permet de tenir informé du progrès faite au niveau de l'upload
         * @param uploaded quantité envoyée
         * @param total quantité totale
         */
        void onProgressUpload(long uploaded, long total);

	    /**
	     * Lors du succès du transfert
	     */
	    void onSuccess();

	    /**
         * Lors de l'échec de l'upload
         * @param archive l'archive avec le statut d'echec et l'erreur rempli
         * @param errorMessage le message d'erreur
         */
        void onFail(ARCHIVE archive, String errorMessage);
    }


    public interface InfoSup{
        <T extends InfoSup> T getType();
    }

    public static class GenerateArchiveResult{
        public File archiveFile;
        public UploadArchiveError error;
    }

	/**
	 * Classe qui permet de gérer l'envoi de l'archive au niveau de l'upload
	 */
    private class SendingProcess{

        private ARCHIVE archive;
        private File archiveFile;
        /**
         * May be null, so every notification below checks it first.
         */
        private ArchiveSendingListener listener;

        SendingProcess(ARCHIVE archive, File archiveFile, ArchiveSendingListener<ARCHIVE> listener){
            this.archive = archive;
            this.archiveFile = archiveFile;
            this.listener = listener;
        }

        /**
         * Order of the checks: the transfert status is persisted first, then network access and
         * then the file's existence are tested. Each early failure sets echec_transfert, calls
         * sendToLmb and goes through onFail before the uploader is called.
         */
        void execute(){

            Log_Dev.archive.i(archive.getClass(), "SendingProcess.execute", "Taille de l'archive' = "+InfosDeviceUtils.bytesToHuman(archiveFile.length()));

            //changement de statut d'archive
            archive.setArchiveStatut(ArchivesTables.ArchiveStatut.transfert);
            archive.update();

            //vérification de la connectivité
            boolean connected = CommonsCore.isNetworkAvailable(CommonsCore.getContext());
            if(!connected){
                archive.setArchiveStatut(ArchivesTables.ArchiveStatut.echec_transfert);
                archive.setArchiveError(UploadArchiveError.INTERNET_NOT_AVAILABLE);
                sendToLmb(archive);
                Log_Dev.archive.w(archive.getClass(), "execute", "Pas de connection internet");
                // The user-facing message comes from the error's display text, not from a log
                // string.
                onFail(UploadArchiveError.INTERNET_NOT_AVAILABLE.getDisplayMessage(CommonsCore.getContext()));
                return;
            }

            //vérification de l'existance de l'archive
            if(!archiveFile.exists()){
                archive.setArchiveStatut(ArchivesTables.ArchiveStatut.echec_transfert);
                archive.setArchiveError(UploadArchiveError.ERROR_FILE_UNEXIST);
                sendToLmb(archive);
                Log_Dev.archive.w(archive.getClass(), "execute", "L'archive n'existe pas");
                onFail(UploadArchiveError.ERROR_FILE_UNEXIST.getDisplayMessage(CommonsCore.getContext()));
                return;
            }

            //Start the sending process by the uploader
            final Log_Kpi logKpi = new Log_Kpi(Log_Kpi.KpiMetrics.ENVOI_ARCHIVE);
            // Every uploader callback either forwards progress or ends the process through a
            // status change followed by sendToLmb.
            send(archive, archiveFile, new UploaderListener() {
                @Override
                public void onStart() {
                    if (listener != null) {
                        listener.onStart();
                    }
                }

                @Override
                public void onProgressUpload(long uploaded, long total) {
                    Log_Dev.archive.d(archive.getClass(), "execute.onProgressUpload", uploaded+" / "+total);
                    if (listener != null) {
                        listener.onProgressUpload(uploaded, total);
                    }
                }

                @Override
                public void onUploadFail(UploadArchiveError error, String message){
                    Log_Dev.archive.w(archive.getClass(), "execute.onUploadFail", message);
                    // For this single error code, the error's support message is set to the
                    // sauvegarde_actualiser string before the error is stored on the archive.
                    if(error.getCodeError() == 5009401){
                        error.setSupportMessage(R.string.sauvegarde_actualiser);
                    }
                    archive.setArchiveStatut(ArchivesTables.ArchiveStatut.echec_transfert);
                    archive.setArchiveError(error);
                    sendToLmb(archive);
                    // Uploader failures take the same onFail path as the early checks, which
                    // includes the credentials retry.
                    SendingProcess.this.onFail(message);
                }

                @Override
                public void onTransfertOk(long archiveSize) {
                    Log_Dev.archive.i(archive.getClass(), "execute.onTransfertOk", "L'archive a été envoyée");
                    // The KPI timing is ended only on success, so failed uploads record no
                    // duration.
                    logKpi.end();
                    archive.setOnSuccess(archiveSize);
                    sendToLmb(archive);

	                // The success path has to clear running itself because it does not go through
	                // updateError.
	                running = false;

	                if(listener != null){
                        listener.onSuccess();
                    }
                }

                @Override
                public void onError(UploadArchiveError error) {
                    Log_Dev.archive.w(archive.getClass(), "execute.onError", error.toString());
                    archive.setArchiveError(error);
                    // This sets status echec rather than echec_transfert; checkArchiveActionToDo
                    // treats both the same way, as a non-ok row.
                    archive.setArchiveStatut(ArchivesTables.ArchiveStatut.echec);
                    sendToLmb(archive);
                    SendingProcess.this.onFail(error.getDisplayMessage(CommonsCore.getContext()));
                }
            });
        }

        /**
         * Every failure persists the row first. A credentials error then leads either to a forced
         * retry or, if the archive was already forced, to the final failure; any other error is
         * reported to the listener, or posted after a delay when there is no listener.
         */
        private void onFail(String errorMessage){
            Log_Dev.sauvegarde.w(getClass(), "onFail", errorMessage, false);
            updateError();
            if(UploadArchiveError.ERROR_LOGIN_MDP.equals(archive.getError())){
                // When a forced attempt also fails on credentials, the caller gets onFail
                // and the exception is recorded.
                if(archive.isForce()){
                    //L'envoi a déjà été forcé : on s'arrête là
                    if(listener != null){
                        // Because the archive is already forced, this branch ends the retries, so
                        // each archive gets at most one automatic forced retry per chain of sends.
                        listener.onFail(archive, errorMessage);
                    }
                    Exception e = new Exception("End because already forced !");
                    Log_Dev.sauvegarde.w(archive.getClass(), "onErrorAccount", e);
                    CrashlyticsUtils.recordException(e);
                }else{
                    //Première erreur "Identifiant ou mot de pass incorrect"
                    //On va forcé l'envoi automatiquement

                    //Le listener d'origine n'est notifié qu'au travers
                    //de la nouvelle tentative
                    final ArchiveSendingListener oldListener = listener;
                    // The original listener gets onStart when the forced retry starts, then
                    // onSuccess or onFail with the outcome of the retry.
                    ArchiveSendingListener forceListener = new ArchiveSendingListener() {
                        @Override
                        public void onStart() {
                            Log_Dev.sauvegarde.i(SendingProcess.this.archive.getClass(), "onFail#onFail", "Debut de l'envoi de la sauvegarde forcé");
                            if(oldListener != null){
                                oldListener.onStart();
                            }
                        }

                        // Progress of the forced retry is not passed on to the original listener.
                        @Override
                        public void onProgressUpload(long uploaded, long total) {
                        }

                        @Override
                        public void onSuccess() {
                            Log_Dev.sauvegarde.i(SendingProcess.this.archive.getClass(), "onFail#onFail", "Succès de l'envoi de la sauvegarde forcé");
                            if(oldListener != null){
                                oldListener.onSuccess();
                            }
                        }

                        @Override
                        public void onFail(ArchivesTables archive, String errorMessage) {
                            Log_Dev.sauvegarde.w(SendingProcess.this.archive.getClass(), "onFail#onFail", "Echec de l'envoi de la sauvegarde forcé");
                            if(oldListener != null){
                                oldListener.onFail(archive, errorMessage);
                            }
                        }
                    };
                    Log_Dev.sauvegarde.w(archive.getClass(), "onErrorAccount", "start : "+archive.toJSON());
                    // Marking the archive as forced makes a second credentials failure take the
                    // branch above instead of retrying again.
                    archive.setForce();
                    sendArchive(archive, new File(archive.getPath()), forceListener);
                }
            }else { //Erreur générique
	            if(listener != null){
		            //Notification du client
		            listener.onFail(archive, errorMessage);
	            }else{
		            //Signalement différé de l'erreur
		            sendError();
	            }
            }
        }

        /**
         * Persists the failure status and error and clears running, so that a new generation can
         * start.
         */
        private void updateError(){
            archive.update();
	        running = false;
            Log_Dev.sauvegarde.w(archive.getClass(), "onFail", archive.toJSON().toString());
        }

        /**
         * With no listener to notify, the failed archive is posted 5000 ms later to the message
         * service as a Message with what set to MSMasks.ARCHIVE, both arguments set to -1 and the
         * archive as obj, targeted at a main-looper Handler.
         */
        private void sendError(){
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.ARCHIVE, -1, -1, archive);
                    RoverCashMessageService.getInstance().post(msg);
                    // Cancelling after the single run ends the Timer's background thread.
                    timer.cancel();
                }
            },5000);
        }
    }
}
