/*
 * Base class for loggers. trace hands an already serialized entry to the writer each subclass
 * supplies, and getLogJson builds the common fields an entry starts from. Those fields are the app
 * version, the terminal id from the mapping configuration, and the current time in two formats.
 */
package fr.zalritia.core.logger;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateFormatters;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class InternalLogger {
	private static final String ID_TERMINAL = "id_terminal";
	private static final String APP_VERSION = "app_version";
	private static final String DATE_TIMESTAMP = "datetime";
	private static final String DATE = "date";

	static final String LOG_TYPES_LEVEL = "log_types_levels";
	static final String DEFAULT_LEVEL = "default_level";
	/**
	 * Read once when the class loads, not for each entry.
	 */
	static String rcVersion = CommonsCore.getRoverCashVersion();

	//--------------------------RC TIMESTAMP
	static final SimpleDateFormat dateFormatter = LMBDateFormatters.getDateTimeFormatterForLogDisplay();
	static final SimpleDateFormat timestampFormatter = LMBDateFormatters.getDateTimeFormatterForLog();

	protected synchronized void trace(String jsonToLog) {
		getLogWritter().trace(jsonToLog);
	}


	static JSONObject getLogJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(APP_VERSION, rcVersion);
			jsonObject.put(ID_TERMINAL, MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ID_TERMINAL));
			// One Date feeds both formats, so the display date and the timestamp describe the same
			// instant.
			Date date = new Date();
			jsonObject.put(DATE, dateFormatter.format(date));
			jsonObject.put(DATE_TIMESTAMP, timestampFormatter.format(date));
		} catch (JSONException e) {
			Log_Interne.log.d(InternalLogger.class, "getLogJson", e.getMessage());
		}

		return jsonObject;
	}

	static File[] getLogFiles(File rootFile) {
		// listFiles returns null when rootFile is not a directory or cannot be read, so a caller
		// receives null rather than an empty array in that case.
		return rootFile.listFiles();
	}

	public abstract LogWritter getLogWritter();
}
