/*
 * Appends lines to root/log.txt through one background task per writer, rotating the file when the
 * subclass's needNewFolder says so. trace either starts an AsyncTask on a shared executor or,
 * while one is running, appends to an in-memory queue the task drains in batches. Writing and
 * rotation happen under the instance's lock, which LogSendingProcess also takes when moving the
 * live file away. Rotated files are renamed log_<date>.txt, and once the folder holds more entries
 * than the configured maximum, the oldest one is deleted.
 */
package fr.zalritia.core.logger;

import android.os.AsyncTask;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.StringUtils;

public abstract class LogWritter {

	final static int LOG_FILE_NB_DAYS_DURATION = 30;
	protected final static String LOG_FILE_NAME = "log";
	/**
	 * Static, so one executor serves every LogWritter.
	 */
	private static final ThreadPoolExecutor LOG_WRITTER_EXECUTOR = new ThreadPoolsManager.RCThreadPoolExecutor("LOG_WRITTER_EXECUTOR", 1, 10, 1000);

	/**
	 * Held for a whole write batch, rotation included; LogSendingProcess takes it while renaming
	 * the live file.
	 */
	final Object lock = new Object();

	protected File logFile = null;

	private WritterProcess writterProcess;
	private String parentFolder;

	public LogWritter(String rootFolder){
		this.parentFolder = rootFolder;
		this.writterProcess = new WritterProcess(this);
	}

	final void trace(String jsonToLog) {
		writterProcess.trace(jsonToLog);
	}

	final void clear() {
		writterProcess.clear();
	}

	protected abstract boolean needNewFolder(File file, String jsonToLog);

	public File getRootFile(){
		return new File(parentFolder);
	}

	/**
	 * Recreates the root folder and log.txt when the cached file was renamed or deleted, for
	 * example by rotation or by the sender; onNewFileCreated runs each time the handle is
	 * re-resolved, even if log.txt already existed.
	 */
	protected synchronized File getLogFile(){
		if(logFile == null || !logFile.exists()){
			File rootDir = getRootFile();
			if(!rootDir.exists()){
				rootDir = FileUtils.createDir(rootDir);
			}

			logFile = new File(rootDir, LOG_FILE_NAME + ".txt");

			if (!logFile.exists()) {
				logFile = FileUtils.createFile(logFile.getPath(), false);
			}
			onNewFileCreated();
		}

		return logFile;
	}

	protected void invalidateLogFile() {
	}


	protected void onNewFileCreated() {
	}

	private static class WritterProcess {
		/**
		 * Static, so the queues of all writers share one lock.
		 */
		static final Object lockQueue = new Object();
		private boolean running = false;
		private StringBuilder queue = new StringBuilder();
		
		private LogWritter writter;

		WritterProcess(LogWritter writter){
			this.writter = writter;
		}

		/**
		 * Only one task runs per writer: while it runs, new entries go to the queue for that task
		 * to drain, and running is cleared again in onPostExecute.
		 */
		public synchronized void trace(String log){
			if(running){
				synchronized (lockQueue) {
					queue.append(log).append("\n");
				}
				return;
			}

			running = true;
			new AsyncTaskTrace(writter, log).executeOnExecutor(LOG_WRITTER_EXECUTOR);
		}

		/**
		 * Drops queued entries the task has not yet taken; text already handed to the task is
		 * still written.
		 */
		public synchronized void clear() {
			synchronized (lockQueue) {
				queue = new StringBuilder();
			}
		}

		private synchronized String removeQueue() {
			synchronized (lockQueue) {
				StringBuilder sb = queue;
				queue = new StringBuilder();
				return sb.toString();
			}
		}

		private class AsyncTaskTrace extends AsyncTask<Void, Void, Void> {
			private String logLine;
			private LogWritter writter;

			AsyncTaskTrace(LogWritter writter, String logLine) {
				this.writter = writter;
				this.logLine = logLine;
			}

			@Override
			protected Void doInBackground(Void... voids) {
				synchronized (writter.lock) {
					// Each pass writes the current text, then takes everything queued meanwhile as
					// one batch, so needNewFolder sees the whole batch length; the loop ends once
					// the queue is blank.
					while (StringUtils.isNotBlank(logLine)) {
						File file = writter.getLogFile();

						// Rotation: the live file is renamed to log_<date>.txt, and getLogFile
						// then creates a fresh log.txt because the cached one no longer exists.
						if (writter.needNewFolder(file, logLine)) {
							writter.invalidateLogFile();
							Date calendar = Calendar.getInstance().getTime();
							SimpleDateFormat sdf = LMBDateFormatters.getFullDateForFileNameFormatter();
							String sDate = sdf.format(calendar);
							String fileName = LOG_FILE_NAME + "_" + sDate + ".txt";
							file.renameTo(new File(writter.getRootFile(), fileName));
							Log_Interne.log.d(getClass(), "manageFiles", "Création du fichier de logs " + fileName);

							File[] files = InternalLogger.getLogFiles(writter.getRootFile());

							// Counts every entry in the root folder after the rename; with
							// maxNbFiles 10, an 11th entry makes removeFile delete the one with
							// the oldest lastModified.
							if (files.length > LogSendingProcess.getInstance().getLogSendingParam().maxNbFiles) {
								removeFile(files);
							}
							file = writter.getLogFile();
						}
						FileUtils.putContent(file, logLine + "\n", true);
						logLine = removeQueue();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				running = false;
			}

			private void removeFile(File[] files) {
				File oldestFile = files[0];
				for (int i = 1; i < files.length; i++) {
					if (files[i].lastModified() < oldestFile.lastModified()) {
						oldestFile = files[i];
					}
				}
				boolean ok = oldestFile.delete();
				Log_Interne.log.d(getClass(), "removeFile", oldestFile.getName() + " removed : " + ok);
			}
		}
	}

	public static abstract class FileEveryXMinutes extends LogWritter{
		private long time = -1L;
		private long limitDuration;


		public FileEveryXMinutes(String rootFolder, Long limitDurationInMinute) {
			super(rootFolder);

			// Minutes to milliseconds: 5 gives 300000.
			this.limitDuration = limitDurationInMinute * 60 * 1000;
		}

		@Override
		protected boolean needNewFolder(File file, String jsonToLog) {
			// A time below zero means no period has started yet, so the first write always rotates
			// whatever log.txt exists.
			boolean needNewFolder = time < 0 || System.currentTimeMillis() - time > limitDuration;

			return needNewFolder;
		}

		@Override
		protected void invalidateLogFile() {
			super.invalidateLogFile();
			// onNewFileRecording fires only when an earlier period ends, not on the first
			// rotation; the new period starts now.
			if(time > 0) {
				onNewFileRecording();
			}
			time = System.currentTimeMillis();
		}

		@Override
		protected void onNewFileCreated() {
			super.onNewFileCreated();
			// Appended each time log.txt is re-resolved, so a file that already existed gets the
			// header added at its end.
			FileUtils.putContent(logFile, "Version: "+ CommonsCore.getRoverCashVersion() +"\n", true);
			FileUtils.putContent(logFile, "Application:  "+ ProfileHolder.getActive().getAppUrl() +"\n\n", true);
		}

		protected abstract void onNewFileRecording();
	}
}
