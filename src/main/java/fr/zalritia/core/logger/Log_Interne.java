/*
 * Provides a single internal logger that writes debug lines to logcat and, through the inherited
 * trace, as JSON text with no priority filtering. Its writer is created once under a class lock.
 * The writer stores files in a "logs_interne" folder of the app's internal storage and asks for a
 * new file once the next line would push the current one past the configured maximum size.
 */
package fr.zalritia.core.logger;

import android.util.Log;

import fr.zalritia.core.storage.AppFileStorage;

import java.io.File;

import org.apache.log4j.Level;
import org.json.JSONException;
import org.json.JSONObject;

public class Log_Interne extends InternalLogger {

    public static final Log_Interne log = new Log_Interne(LogType.LOG);

    private static LogWritter writter;
    @Override
    public LogWritter getLogWritter() {
        // The class lock makes concurrent first calls share one writer instead of each creating
        // its own.
        synchronized (Log_Interne.class) {
            if(writter == null){
                writter = new Writter();
            }
            return writter;
        }
    }

    private static final String LOG_LM = "LM_LOG";

    private static final String LEVEL = "level";
    private static final String TYPE = "log_type";
    private static final String CLASS = "class_path";
    private static final String MESSAGE = "message";
    public enum LogType {
        LOG;

        @Override
        public String toString() {
            return LOG_LM +"_" + name();
        }
    }

    private final LogType logType;


    private Log_Interne(LogType logType) {
        this.logType = logType;
    }

    public String getLogTypeName() {
        return logType.name();
    }

    /**
     * Has no level check: every call reaches both logcat and the file. The JSON record is turned
     * into its string form before trace.
     */
    public void d(Class classzz, String method, String msg) {
        Log.d(logType.toString(), generateConsoleLogTrace(classzz, method, msg));
        String log = generateFileLogTrace(Level.DEBUG, classzz, method, msg) + "";
        trace(log);
    }

    /**
     * Unlike Log_Dev, there is no name padding or timestamp here.
     */
    private String generateConsoleLogTrace(Class classzz, String method, String msg){
        String trace = classzz.getSimpleName()
                + "." + method
                + ": " + msg;
        return trace;
    }

    /**
     * The class and method names go into class_path, and the message is written whole, without the
     * counter or length cap used by Log_Dev.
     */
    private JSONObject generateFileLogTrace(Level level, Class classzz, String method, String msg){
        JSONObject logTrace = getLogJson();
        try {
            logTrace.put(LEVEL, level.toString());
            logTrace.put(TYPE, logType.name());
            logTrace.put(CLASS, classzz.getName() + "." + method);
            logTrace.put(MESSAGE, msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return logTrace;
    }

    public static class Writter extends LogWritter{
        public final static String LOG_INTERNE_FILE_STORAGE = AppFileStorage.getAppInternalFolderPath() + "/logs_interne";

        public Writter() {
            super(LOG_INTERNE_FILE_STORAGE);
        }

        @Override
        protected boolean needNewFolder(File logFile, String currentLog) {
            // Compares the file's byte length plus the new line's character count against
            // maxFilesSize. For example, 900 + 200 with a maximum of 1000 gives true.
            boolean result = logFile.length() + currentLog.length() > LogSendingProcess.getInstance().getLogSendingParam().maxFilesSize;
            return result;
        }
    }
}
