/*
 * Writes internal API traces to the Android debug log and, through the inherited trace method, as
 * JSON records to a dedicated file writer. The public apiLmb instance is provided as a shared
 * instance; getLogWritter lazily creates one static Log_API_writter reused by every instance,
 * which writes under logs_api_lmb in the app's external folder and posts a message to
 * RoverCashMessageService each time it starts a new file.
 */
package fr.zalritia.core.logger;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.storage.AppFileStorage;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class Log_interne_api extends InternalLogger {

    private static final String CLASS = "class_path";
    private static final String MESSAGE = "message";

    public static final Log_interne_api apiLmb = new Log_interne_api();

    public static final int LOG_TIMER_10 = 13;

    /**
     * Static, so one writer is shared by all instances; it is created on the first getLogWritter
     * call.
     */
    private static Log_interne_api.Log_API_writter logWritter = null;

    @Override
    public LogWritter getLogWritter() {
        if(logWritter == null) {
            logWritter = new Log_API_writter();
        }

        return logWritter;
    }

    ///////////////////////////////////APILMB///////////////////////////////////

    public void d(Class context, String tag, JSONObject message){
        // The Android log entry uses an empty tag and the message JSON in its string form.
        Log.d("", generateConsoleLogTrace(context, tag, message.toString()));
        trace("" + generateFileLogTrace( tag , message));
    }


    private String generateConsoleLogTrace(Class context, String tag, String message){
        return context.getSimpleName() + "." + tag +  ": " + message;
    }

    private JSONObject generateFileLogTrace(String tag, JSONObject message){
        JSONObject result = getLogJson();
        try {
            // The class_path key receives the tag argument, not the Class passed to d.
            result.put(CLASS, tag);
            result.put(MESSAGE, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    private static class Log_API_writter extends LogWritter.FileEveryXMinutes {

        private final static String LOG_API_FILE_STORAGE = AppFileStorage.getAppExternalFolderPath() + "/logs_api_lmb";

        Log_API_writter() {
            // 10 is passed as the interval argument of FileEveryXMinutes.
            super(LOG_API_FILE_STORAGE, 10L);
        }

        @Override
        protected void onNewFileRecording() {
            // The message targets a handler on the main looper, with what MSMasks.EDI, arg1
            // LOG_TIMER_10 and arg2 -1, and is handed to RoverCashMessageService to post.
            Message message = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.EDI, LOG_TIMER_10, -1, null);
            RoverCashMessageService.getInstance().post(message);
        }
    }
}
