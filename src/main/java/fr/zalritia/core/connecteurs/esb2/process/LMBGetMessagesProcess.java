/*
 * Fetches new messages from the server for one profile and hands the parsed response to a
 * listener. process sends a GET to the GMESSV2 web-service API with the profile's channel id, the
 * three last message ids stored as mapping variables, and the getMessages daemon limit. The
 * response arrives in the background through mResponseListener. Each outcome also sets
 * CANAL_HAS_BEEN_RESETED: a failure with code 401 sets it, and any other failure or any success
 * clears it. The listener gets onError on failure, the parser on success, or null when parsing
 * fails.
 */
package fr.zalritia.core.connecteurs.esb2.process;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.pull.LMBGetMessagesDaemon;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.json.APIJsonResponseParser;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONObject;

public class LMBGetMessagesProcess {
    public static final int SPECIAL_LMB_ERROR_CODE = 401;
    private RoverCashProfile profile;
    private LMBGetMessagesDaemon.MessagesListener listener;

    public LMBGetMessagesProcess(RoverCashProfile profile, LMBGetMessagesDaemon.MessagesListener listener) {
        this.profile = profile;
        this.listener = listener;
    }

    public void process() {

        new LMBHttpRequestNew(profile, ApiUtil.PrefixApi.WS, ApiUtil.APIs.GMESSV2.toString(), mResponseListener)
                .addParams("id_connecteur", GetterUtil.getString(profile.getIdCanal()))
                .addParams("last_id_message_1", GetterUtil.getString(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.LAST_ID_MESSAGE_1)))
                .addParams("last_id_message_2", GetterUtil.getString(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.LAST_ID_MESSAGE_2)))
                .addParams("last_id_message_3", GetterUtil.getString(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.LAST_ID_MESSAGE_3)))
                .addParams("limit", GetterUtil.getString(ConfigAPK.getLimitMessages(ConfigAPK.DaemonConfig.DaemonKey.getMessages)))
                .responseInBackground(true)
                .followRedirects(false)
                .executeGet();
    }

    private httpResponseListenerNew mResponseListener = new httpResponseListenerNew() {
        @Override
        public void onFailed(int code, String response) {
            Log_Dev.edi.w(LMBGetMessagesProcess.class, "process.onFailed", "Echec de récupération des messages code : " + code + " message : " + response);
            // Example: code 401 sets the flag to true and code 500 sets it to false, both before
            // the listener is told.
            RoverCashVariableInstance.CANAL_HAS_BEEN_RESETED.set(code == SPECIAL_LMB_ERROR_CODE);
            listener.onError();
        }

        @Override
        public void onSuccess(HttpResponseNew httpResponseNew) {
            RoverCashVariableInstance.CANAL_HAS_BEEN_RESETED.set(false);
            JSONObject response = httpResponseNew.body;
            try {
                APIJsonResponseParser parser = new APIJsonResponseParser(response);
                Log_Dev.edi.d(LMBGetMessagesProcess.class, "process.onSuccess", "Last id message récupéré : 1 => " + parser.getLast_id_message_1() + " 2 => " + parser.getLast_id_message_2() + " 3 => " + parser.getLast_id_message_3());

                // An empty data list is only left out of the log; the listener still receives the
                // parser.
                if (parser.getDatas().size() > 0) {
                    Log_Dev.edi.i(LMBGetMessagesProcess.class, "process.onSuccess", "Récupération de " + parser.getDatas().size() + " messages. Body.length : " + (response != null ? response.toString().length() : 0));
                }
                listener.withResult(parser);
            } catch (Exception e) {
                Log_Dev.edi.w(LMBGetMessagesProcess.class, "process.onSuccess.Exception", "Echec de parsage des messages " + e.getMessage());
                Log_Dev.edi.d(LMBGetMessagesProcess.class, "process.onSuccess.Exception", "Message : " + (response != null ? response.toString() : ""));
                // Callers of withResult must accept null as the sign of an unreadable body.
                listener.withResult(null);
            }
        }
    };
}
