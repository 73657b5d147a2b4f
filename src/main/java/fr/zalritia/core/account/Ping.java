/*
 * Sends a periodic heartbeat to the PING endpoint with the terminal id and app version,
 * authenticated with the stored client email and encoded password. schedulePing starts a Timer
 * that fires at once and then every ten minutes. Each tick posts to a Handler, so a PingTask is
 * created and started on the Handler's thread, and that task runs callApi in the background. A 401
 * reply starts an LMBMatchClientTask built from the stored credentials, with a callback that
 * ignores the result. Apart from that, replies are only logged.
 */
package fr.zalritia.core.account;

import android.os.AsyncTask;
import android.os.Handler;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.RCHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.GetterUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Ping {

    public static final String APP_VERSION = "app_version";

    /**
     * Envoi sur l'api
     */
    public static void callApi(String displayTime) {
        String client_email = RoverCashVariableInstance.ROVERCASH_EMAIL_CLIENT.get();
        String client_md5_pwd = RoverCashVariableInstance.ROVERCASH_MD5_MDP_CLIENT.get();

        // GetterUtil turns the stored terminal id into the string sent as id_terminal.
        String id_terminal = GetterUtil.getString(RoverCashVariableInstance.ID_TERMINAL.get());

        JSONObject postJson = new JSONObject();
        // A JSONException is only printed, so the ping is still sent with whatever keys were added
        // before it.
        try {
            postJson.put("id_terminal", id_terminal);
            postJson.put(APP_VERSION, RoverCashVariableInstance.ROVERCASH_VERSION.get());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        httpResponseListenerNew httpResponseListenerNew = new httpResponseListenerNew() {
            @Override
            public void onFailed(int code, String message) {
                // Only code 401 triggers the client match. The failure line below is logged for
                // every code, including 401.
                if (code == 401) {
                    Log_Dev.init.w(Ping.class, "callApi", "Client rovercash non trouvé, lancement du matchClient");
                    executeMatchClientTask();
                }
                Log_Dev.init.w(Ping.class, "callApi", "Ping Failed avec code: " + code + "\t\tTime:" + displayTime);
            }

            @Override
            public void onSuccess(HttpResponseNew hrn) {
                Log_Dev.init.d(Ping.class, "callApi", "Ping Succeed avec code: " + hrn.code + "\t\tTime:" + displayTime);
            }
        };

        RCHttpRequestNew newRequest = new RCHttpRequestNew(ApiUtil.APIs.PING.toString(), client_email, client_md5_pwd, httpResponseListenerNew);

        newRequest.executePost(postJson.toString());
    }

    private static void executeMatchClientTask() {
        // The result is ignored here. On success the match task stores the credentials itself, and
        // the next ping reads them back from RoverCashVariableInstance.
        new LMBMatchClientTask(new GetResponse<LMBMatchClientTask.ApiResult>() {
            @Override
            public void onResponse(LMBMatchClientTask.ApiResult result) {

            }
        }).execute();
    }

    public static void schedulePing() {
        // new Handler() binds to the Looper of the calling thread, so schedulePing must be called
        // from a thread that has one, such as the main thread.
        final Handler handler = new Handler();
        // 10 * 60 * 1000 = 600000 ms between pings.
        long interval = 10 * 60 * 1000;// tous les 10min
        Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                // Timer callbacks run on the Timer's own thread. Posting moves the creation and
                // start of the AsyncTask onto the Handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            long currentDateTime = System.currentTimeMillis();
                            // Parsing the string form of the millis gives back the same value. The
                            // result is the current time formatted as yyyy-MM-dd HH:mm:ss in the
                            // default time zone, and it is used only in the log lines.
                            String displayTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(String.valueOf(currentDateTime)))));

                            PingTask pingTask = new PingTask(displayTime);
                            pingTask.execute();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };

        // A delay of 0 sends the first ping immediately, then Timer.schedule repeats with a fixed
        // delay of interval. Each call to schedulePing creates a new Timer, so calling it twice
        // runs two schedules side by side.
        timer.schedule(doAsynchronousTask, 0, interval);
    }

    /**
     * Carries the formatted time into callApi, which runs in doInBackground off the Handler's
     * thread.
     */
    private static class PingTask extends AsyncTask<String, Void, Void> {

        private String displayTime;

        PingTask(String displayTime){
            this.displayTime = displayTime;
        }

        @Override
        protected Void doInBackground(String... params) {
            callApi(displayTime);
            return null;
        }
    }
}
