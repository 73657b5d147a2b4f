/*
 * Writes log entries as two-line Elasticsearch bulk entries: an action line naming the target
 * index (a shared prefix plus the subclass's index name), then the JSON payload. Every subclass
 * shares one lazily created writer under the log directory. That writer starts a new file once the
 * current one would grow past the configured maximum size.
 */
package fr.zalritia.core.logger;

import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.FileUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ELKLogger extends InternalLogger{
	/**
	 * Static, so every ELKLogger subclass appends through this one writer into the same files.
	 */
	private static ELKLogWritter logWritter;

	@Override
	public ELKLogWritter getLogWritter() {
		if (logWritter == null){
			logWritter = new ELKLogWritter();
		}
		return logWritter;
	}

	/**
	 * The writer is created first so its pending queue can be emptied even if nothing has logged
	 * yet; only then is the whole log directory deleted.
	 */
	public static void clearLogs() {
		if (logWritter == null){
			logWritter = new ELKLogWritter();
		}
		logWritter.clear();

		FileUtils.removeFolderAndContent(AppFileStorage.getLogDir());
	}

	private static class ELKLogWritter extends LogWritter {
		static final String PARENT_FOLDER = AppFileStorage.getLogDir();

		ELKLogWritter(){
			super(PARENT_FOLDER);
		}

		@Override
		protected boolean needNewFolder(File file, String jsonToLog) {
			// Example with the default limit of 102400 bytes: a 102000-byte file plus a
			// 500-character entry gives 102500, which is over the limit, so the file is rotated
			// before writing.
			return file.length() + jsonToLog.length() > LogSendingProcess.getInstance().getLogSendingParam().maxFilesSize;
		}
	}

	/**
	 * Builds the action line, for example {"index":{"_index":"<prefix><index>"}}; on JSONException
	 * the returned object lacks the index key.
	 */
	protected  JSONObject logIndex(){
		JSONObject objet = new JSONObject();

		JSONObject index_en_tete = new JSONObject();
		JSONObject index = new JSONObject();
		try {
			index_en_tete.put("_index", ELK_Datas.getInstance().getPrefix() + getIndex());
			objet.put("index", index_en_tete);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return objet;
	}

	public abstract String getIndex();

	protected synchronized void trace(JSONObject loggingDatas) {
		// The action line and the data line together form one bulk entry; the writer adds the
		// trailing newline.
		super.trace(logIndex() + "\n" + loggingDatas);
	}
}
