/*
 * Tells the server that the terminal is closed and reports the outcome to a ClotureListener.
 * process builds a body with date_close set to the current local date-time in the request format.
 * It then POSTs that body to the TERMINAL_CLOSE web-service API without following redirects, and
 * the response is handled in the background.
 */
package fr.zalritia.core.connecteurs.esb2.process;

import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.profile.RoverCashProfile;

import java.time.LocalDateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBSendClotureProcess {

    private RoverCashProfile profile;
    private ClotureListener listener;

    public LMBSendClotureProcess(RoverCashProfile profile, ClotureListener listener) {
        this.profile = profile;
        this.listener = listener;
    }

    public void process() {
        JSONObject params = new JSONObject();
        try {
            params.put("date_close", LMBDateFormatters.getDateTimeFormatterForRequest().format(LocalDateTime.now()));
        } catch (JSONException e) {
            Log_Dev.maintenance.w(LMBSendClotureProcess.class, "process", "Impossible de générer le message à envoyer à LMB : " + e.getMessage());
            e.printStackTrace();
        }

        new LMBHttpRequestNew(profile, ApiUtil.PrefixApi.WS, ApiUtil.APIs.TERMINAL_CLOSE.toString(), mResponseListener)
        .responseInBackground(true)
        .followRedirects(false)
        .setTimeouts(60,60,60)
        .executePost(params.toString(),false);
    }

    private httpResponseListenerNew mResponseListener = new httpResponseListenerNew() {
        @Override
        public void onFailed(int code, String response) {
            Log_Dev.maintenance.w(LMBSendClotureProcess.class, "onFailed", "Echec d'envoit des messages vers LMB code " + code + " message " + response);
            listener.onFinish(false);
        }

        @Override
        public void onSuccess(HttpResponseNew httpResponseNew) {
            // Any success response counts as a completed close; its body is not read.
            listener.onFinish(true);
        }
    };

    /**
     * Receives true after a success response and false after any failure.
     */
    public interface ClotureListener{
        void onFinish(boolean clotureSuccess);
    }
}
