/*
 * Runs a repeating upload loop for the files of one log writer. When ELK_Datas.isAvailable() is
 * true, each run renames one log file to a fixed temporary name and reads it whole. It then posts
 * it as a bulk body, deleting it on success, moving it aside when content is rejected, and leaving
 * it under the temporary name on failure or timeout. Except in debug or staging-test builds, where
 * sendFile returns before posting, each outcome ends in restart, which keeps at most one Timer
 * pending. When the service is unavailable, start instead compresses or removes dated folders on a
 * background thread.
 */
package fr.zalritia.core.logger;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.internet.httpRequest.ElasticHttpRequest;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.InfosDeviceUtils;
import fr.zalritia.tpe.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LogSendingProcess {

	/**
	 * Created lazily by getInstance; every caller shares this instance with its Timer, thread and
	 * parameters.
	 */
	private static LogSendingProcess INSTANCE;
	private Timer timer;
	/**
	 * Holds only the most recently started worker thread, whether cleaning or a send run; stop
	 * interrupts just that one.
	 */
	private Thread thread;

	/**
	 * Fixed name a selected file is renamed to before sending; a file still under this name from
	 * an earlier failed or timed-out send is chosen first on the next run.
	 */
	private static final String TEMP_LOG_FILE = "temp_log_file_to_send.txt";
	private boolean workOnCurrent = false;
	private boolean isWorking = false;

	/**
	 * Its root folder is the one scanned for files to send, and its lock is held while the live
	 * file is renamed so no append is in progress.
	 */
	private LogWritter ELK_writter = Log_Dev.general.getLogWritter();

	public static LogSendingProcess getInstance(){
		if(INSTANCE == null){
			INSTANCE = new LogSendingProcess();
		}

		return INSTANCE;
	}

	public boolean isWorking(){
		return isWorking;
	}

	/**
	 * Availability is checked only here; parameters are reloaded from configuration each time the
	 * loop is started.
	 */
	public void start(){
		if(ELK_Datas.getInstance().isAvailable()){
			isWorking = true;
			loadConfigs();
		}else{
			thread = Utils.ThreadUtils.createAndStart(getClass(), "start", new Runnable() {
				@Override
				public void run() {
					freeCleanning();
				}
			});
		}
	}

	public void stop(){
		if(thread != null){
			thread.interrupt();
			thread = null;
		}

		// Cancelling the latest Timer drops the next scheduled run.
		if(timer != null){
			timer.cancel();
		}
	}

	private void loadConfigs(){
		logSendingParam = new LogSendingParam();
		startProcess();
	}

	private LogSendingParam logSendingParam;

	/**
	 * Created on demand so the writers can read size and count limits before start has run.
	 */
	public LogSendingParam getLogSendingParam(){
		if(logSendingParam == null){
			logSendingParam = new LogSendingParam();
		}

		return logSendingParam;
	}

	/**
	 * Replaces the object rather than refreshing it, so code still holding the old instance keeps
	 * the old values.
	 */
	public void refreshSendingParam(){
		logSendingParam = new LogSendingParam();
	}

	/**
	 * Each run executes on a new thread; every branch here schedules the next run itself except an
	 * attempted send, whose outcome decides the delay.
	 */
	private void startProcess() {
		Runnable startProcess = new Runnable() {
			@Override
			public void run() {
				File fileToSend = fileSelection();
				if(fileToSend != null && fileToSend.exists()){
					Log_Interne.log.d(LogSendingProcess.class, "startProcess", "----------------2 : le fichier est bien selectionné size = " + InfosDeviceUtils.bytesToHuman(fileToSend.length()));
					if(getLogSendingParam().fluxActif){
						Log_Interne.log.d(LogSendingProcess.class, "startProcess", "----------------3 : send file");
						sendFile(fileToSend);
					} else {
						Log_Interne.log.d(LogSendingProcess.class, "startProcess", "----------------3 : Envoi de log désactivé -> restart");
						// The file was already renamed to TEMP_LOG_FILE by fileSelection, so it
						// stays there and is selected again on the next run.
						restart(getLogSendingParam().delayEnvoi);
					}
				} else {
					Log_Interne.log.d(LogSendingProcess.class, "startProcess", "Erreur pour la selection du fichier" );
					if(fileToSend!= null){
						try{
							fileToSend.delete();
						} catch (Exception ignored){}
					}
					restart(getLogSendingParam().delayEnvoi);
				}
			}
		};

		thread = Utils.ThreadUtils.createAndStart(getClass(), "startProcess", startProcess);
	}

	/**
	 * Each call cancels the previous Timer and creates a new one for one run after time ms. The
	 * field keeps only the latest Timer, and that is the one stop cancels.
	 */
	private void restart(final Long time){
		if(timer != null){
			timer.cancel();
		}
		timer = new Timer();
		// time is in milliseconds: delayEnvoi is already multiplied by 1000, and onTimeout passes
		// minutes times 60000.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log_Interne.log.d(LogSendingProcess.class, "restart", "Restart du process après " + time +"s" );
				startProcess();
			}
		}, time);
	}


	/**
	 * Returns the chosen file already renamed to TEMP_LOG_FILE, or null when the folder cannot be
	 * listed, is empty, or the target path is a directory.
	 */
	private File fileSelection(){
		File directory = ELK_writter.getRootFile();
		File[] files = InternalLogger.getLogFiles(directory);

		File retour;

		if(files != null) {
			if(files.length == 0){
				return null;
			}

			// A lone file is treated as the live log; renaming it under the writer's lock waits
			// for any append in progress, and the writer's getLogFile then creates a new log.txt
			// because the cached file no longer exists.
			if (files.length == 1) {
				workOnCurrent = true;
				Log_Interne.log.d(getClass(), "fileSelection", "On s'apprete à copier le fichier d'écriture courant");
				synchronized (ELK_writter.lock) {
					Log_Interne.log.d(LogSendingProcess.class, "fileSelection", "----------------1 : dans synch");
					Log_Interne.log.d(LogSendingProcess.class, "fileSelection", "----------------1 : after wait");
					retour = new File(ELK_writter.getRootFile(), TEMP_LOG_FILE);
					files[0].renameTo(retour);
					if (retour.isDirectory()) {
						retour.delete();
						return null;
					}
					return retour;
				}
			}

			// Example: [log.txt, log_a.txt, log_b.txt] starts from log_a.txt and scans from index
			// 1.
			File oldestFile = files[0];
			if (oldestFile.getName().equals("log.txt")){
				oldestFile = files[1];
			}
			workOnCurrent = false;
			for (int i = (oldestFile == files[0]) ? 0 : 1; i < files.length; i++) {
				// Otherwise the oldest lastModified wins; a file already named TEMP_LOG_FILE wins
				// outright and ends the scan, so a leftover from an earlier send goes out before
				// newer files.
				if(!files[i].getName().matches(TEMP_LOG_FILE)){
					if (files[i].lastModified() < oldestFile.lastModified()) {
						oldestFile = files[i];
					}
				} else {
					oldestFile = files[i];
					if (oldestFile.isDirectory()) {
						oldestFile.delete();
						return null;
					} else {
						workOnCurrent = true;
						break;
					}
				}
			}
			Log_Interne.log.d(LogSendingProcess.class, "fileSelection", "Selection du fichier: " + oldestFile.getPath());
			retour = new File(ELK_writter.getRootFile(), TEMP_LOG_FILE);
			// When oldestFile is already TEMP_LOG_FILE, this renames it onto its own path.
			oldestFile.renameTo(retour);

			if (retour.isDirectory()) {
				retour.delete();
				return null;
			}
			return retour;
		} else {
			return null;
		}
	}

	private void sendFile(final File fileToSend) {
		final File file = fileToSend;

		String content = convertFileToString(file);

		if(content != null ){
			// In debug or staging-test builds the loop ends here: nothing is posted and no further
			// run is scheduled.
			if(DebugHolder.isDebugOrStagingTest()) return;

			Log_Interne.log.d(LogSendingProcess.class, "startProcess", "----------------4 : select du content OK: prepare for bulk" );

			// Each outcome except onTimeout schedules the next run after delayEnvoi.
			ElasticHttpRequest.bulk(content, new ElasticHttpRequest.BulkListener()
			{
				@Override
				public void done(boolean success)
				{
					Log_Interne.log.d(LogSendingProcess.class, "sendFile.done", "Envoie " + success);

					if (success)
					{
						file.delete();
						restart(getLogSendingParam().delayEnvoi);
					}
					else
					{
						restart(getLogSendingParam().delayEnvoi);
					}
				}

				@Override
				public void doneWithError()
				{
					Log_Dev.process.d(LogSendingProcess.class, "sendFile.doneWithError", "Certains logs n'ont aps pu être envoyé à ELK, on envoit le fichier dans la prochaine sauvegarde");
					Date calendar = Calendar.getInstance().getTime();
					SimpleDateFormat sdf = LMBDateFormatters.getFullDateForFileNameFormatter();
					String sDate=sdf.format(calendar);

					// Moving it to a timestamped LOG_SOME_ECHEC_ file in internal storage takes it
					// out of the send folder so it is not retried; the delete then removes the
					// source path whether or not the move already did.
					FileUtils.moveFileTo(file.getAbsolutePath(), Log_Interne.Writter.LOG_INTERNE_FILE_STORAGE + "/LOG_SOME_ECHEC_" + sDate+".txt");
					file.delete();
					restart(getLogSendingParam().delayEnvoi);
				}

				@Override
				public void illegalFormat()
				{
					//Tentative d'envoi des logs dans la sauvegarde
					Log_Dev.process.d(LogSendingProcess.class, "sendFile.illegalFormat", "Echec de l'envoi des logs, on envoit les logs dans la sauvegarde");
					Date calendar = Calendar.getInstance().getTime();
					SimpleDateFormat sdf = LMBDateFormatters.getFullDateForFileNameFormatter();
					String sDate=sdf.format(calendar);

					FileUtils.moveFileTo(file.getAbsolutePath(), Log_Interne.Writter.LOG_INTERNE_FILE_STORAGE + "/LOG_ECHEC_" + sDate+".txt");
					file.delete();
					restart(getLogSendingParam().delayEnvoi);
				}

				@Override
				public void onTimeout()
				{
					// Random wait of 0 to 19 whole minutes: nextFloat 0.37 gives floor(7.4) = 7,
					// and 7 × 60 × 1000 = 420000 ms; a draw under 0.05 gives 0 and an immediate
					// rerun with the same temporary file.
					long minutes = (long) Math.floor(new Random().nextFloat() * 20);
					long delai = minutes * 60 * 1000;
					Log_Interne.log.d(LogSendingProcess.class, "sendFile.onTimeout", "Timeout sur l'envoi " + getLogSendingParam().timeout + "s / Prochain essaie dans " + delai+"min");
					Log_Dev.general.w(LogSendingProcess.class, "sendFile.onTimeout", "Timeout sur l'envoi " + getLogSendingParam().timeout + "s / Prochain essaie dans " + delai+"min");
					restart(delai);
				}
			});
		} else {
			// Read failure: the file's content is dropped and the loop continues with the next
			// file.
			fileToSend.delete();
			Log_Interne.log.d(LogSendingProcess.class, "sendFile","----------------4 : le content est null, on restart");
			restart(getLogSendingParam().delayEnvoi);
		}
	}

	/**
	 * Reads the whole file into memory with lines joined by a newline; it returns null on
	 * IOException or OutOfMemoryError, which sendFile handles by deleting the file.
	 */
	private String convertFileToString(File file) {
		String retour = null;
		try (FileReader fileR = new FileReader(file);
			 BufferedReader buffR = new BufferedReader(fileR)) {

			StringBuilder sb = new StringBuilder();
			String line;

			long cpt = 0;
			while ((line = buffR.readLine()) != null)
			{
				sb.append(line);
				sb.append("\n");
				cpt++;
			}
			buffR.close();
			// Each ELKLogger entry is an action line plus a data line, so the line count halved is
			// the entry count: 10 lines log 5.
			Log_Interne.log.d(LogSendingProcess.class, "convertFileToString", (cpt/2) + " logs dans le fichier à envoyer");
			retour = sb.toString();
		} catch (IOException | OutOfMemoryError e) {
			System.gc();
			e.printStackTrace();
			Log_Dev.process.e(LogSendingProcess.class, "sendFile", e);
		}

		return retour;
	}

	/**
	 * Snapshot of the log_sending_params configuration, converted to milliseconds and bytes.
	 */
	public class LogSendingParam{
		private static final String TIMEOUT = "timeout";
		private static final String DELAI_ENVOI = "delai_envoi";
		private static final String MAX_NB_FILES = "max_nb_files";
		private static final String MAX_FILES_SIZE = "max_filesize";
		private static final String FLUX_ACTIF = "flux_actif";

		public Long timeout;
		public Long delayEnvoi;
		public Long maxNbFiles;
		public Long maxFilesSize;
		public boolean fluxActif;

		public LogSendingParam(){
			refresh();
		}

		public void refresh(){
			JSONObject jsonObject = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.LOG_SENDING_PARAMS);
			// Defaults: timeout 30 s = 30000 ms, delai_envoi 60 s = 60000 ms, at most 10 files,
			// max_filesize 100 KiB = 102400 bytes; flux_actif turns sending on only when it equals
			// 1, which is also the default.
			timeout = GetterUtil.getLong(jsonObject, TIMEOUT, 30L) * 1000;
			delayEnvoi = GetterUtil.getLong(jsonObject, DELAI_ENVOI, 60L) * 1000;
			maxNbFiles = GetterUtil.getLong(jsonObject, MAX_NB_FILES, 10L);
			maxFilesSize = GetterUtil.getLong(jsonObject, MAX_FILES_SIZE, 100L) * 1024;
			fluxActif = GetterUtil.getInt(jsonObject, FLUX_ACTIF, 1) == 1;
			Log_Interne.log.d(LogSendingParam.class, "refresh", jsonObject.toString());
		}
	}

	/**
	 * Each entry is aged by the date its name begins with; DateFormat.parse reads from the start
	 * of the name and ignores the rest, so "<date>.zip" parses too. Names that do not begin with
	 * such a date throw ParseException and are skipped.
	 */
	private void freeCleanning() {
		File rootParentFolder;
		File[] folderList;

		Date now = Calendar.getInstance().getTime();

		rootParentFolder = ELK_writter.getRootFile();
		folderList = rootParentFolder.listFiles();

		if(folderList == null) return;

		for (File folderToClean : folderList) {
			Date date = null;
			try {
				date = LMBDateFormatters.getSimpleDateForFileNameFormatter().parse(folderToClean.getName());
				int oldness = DateUtils.daysBetweenDates(date, now);
				// Archives older than 30 days are deleted; other dated folders at least one day
				// old are zipped to <name>.zip and then removed, and that archive is deleted on a
				// later pass once it is past 30 days.
				if(folderToClean.getName().endsWith(".zip")){
					if(oldness > 30){
						try {
							Log_Interne.log.d(LogSendingProcess.class, "clearOlderFiles", "On supprime le dossier " + folderToClean.getName());
							FileUtils.removeFolderAndContent(folderToClean.getAbsolutePath());
						} catch (Exception e){
							Log_Interne.log.d(LogSendingProcess.class, "clearOlderFiles", e.getMessage());
						}
					}
				} else {
					if(oldness >= 1){
						Log_Interne.log.d(LogSendingProcess.class, "clearOlderFiles", "On compresse le dossier " + folderToClean.getName());
						FileUtils.zipFolderAndContent(folderToClean.getAbsolutePath(), folderToClean.getAbsolutePath() + ".zip");
						FileUtils.removeFolderAndContent(folderToClean.getPath());
					}
				}

			} catch (ParseException e) {
			}
		}
	}

	/**
	 * Hour and minute parsed from "HH:mm"; any exception, such as a missing ":" part, resets both
	 * to the defaults even if the hour was already read.
	 */
	static class DateTime {

		int hour, minutes;

		DateTime(String timeString, int defHour, int defMinute){
			String[] split = timeString.split(":");
			try {
				hour = GetterUtil.getInt(split[0]);
				minutes = GetterUtil.getInt(split[1]);
			} catch (Exception ex){
				hour = defHour;
				minutes = defMinute;
			}
		}

		/**
		 * Inclusive comparison on the date's hour and minute: 08:30 is both before and after
		 * 08:30, while 08:29 is before 08:30 but not after it.
		 */
		boolean isBefore(Date date){
			int dHour = date.getHours();
			int dMinute = date.getMinutes();

			return this.hour < dHour || (this.hour == dHour && this.minutes <= dMinute);
		}

		boolean isAfter(Date date){
			int dHour = date.getHours();
			int dMinute = date.getMinutes();

			return this.hour > dHour || (this.hour == dHour && this.minutes >= dMinute);
		}
	}
}
