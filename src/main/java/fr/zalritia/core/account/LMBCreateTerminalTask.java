/*
 * Registers this device as a terminal with the account API and saves the id the server returns.
 * When there is no network, execute calls onFailNoConnection at once and makes no request.
 * Otherwise it posts the account JSON from AccountMethods to the TERMINAUX endpoint, and
 * responseListener handles the reply. On success it reads data.id_terminal, stores it as a Long in
 * ID_TERMINAL through the MappingManager and calls onTerminalCreated. An HTTP failure or any
 * parsing error ends in onFailed.
 */
package fr.zalritia.core.account;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.auth.AccountMethods;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.RCHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;

import org.json.JSONObject;

public class LMBCreateTerminalTask {

    private static final String DATA = "data";
    private MappingManager mappingManager = MappingManager.getInstance();
    private Context context;
    public interface CreateTerminalListener {
        void onTerminalCreated();

        void onFailed();

        void onFailNoConnection();
    }
    /**
     * The response callbacks allow this to be null, but execute calls onFailNoConnection without a
     * check, so a listener must be passed whenever the network may be down.
     */
    private CreateTerminalListener listener;

    public LMBCreateTerminalTask(Context context, CreateTerminalListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void execute() {
        if (CommonsCore.isNetworkAvailable(context)) {
            JSONObject jsonBody = AccountMethods.generateJSONPostAccount(context);
            RCHttpRequestNew request = new RCHttpRequestNew(ApiUtil.APIs.TERMINAUX.toString(), responseListener);
            request.executePost(jsonBody.toString());
        } else {
            Log_Dev.request.w(getClass(), "callApi", "Pas de connection internet");
            listener.onFailNoConnection();
        }
    }

    /**
     * Created as a field initializer, so it exists before the constructor body runs and is ready
     * when execute hands it to the request.
     */
    private httpResponseListenerNew responseListener = new httpResponseListenerNew() {

        @Override
        public void onFailed(int code, String message) {
            Log_Dev.general.d(LMBCreateTerminalTask.class, "httpResponseListenerNew#onFailed", "Le mail existe déjà");
            if (listener != null) {
                listener.onFailed();
            }
        }

        @Override
        public void onSuccess(HttpResponseNew hrn) {
            try {
                // Example: a body of {"data":{"id_terminal":"42"}} stores 42L. A missing key, or
                // an id such as "abc" that Long.valueOf rejects, lands in the catch below and
                // reports onFailed with nothing stored.
                JSONObject content = hrn.body.getJSONObject(DATA);
                String id = content.getString("id_terminal");
                mappingManager.setVariableValue(RoverCashVariableInstance.ID_TERMINAL, Long.valueOf(id));
                Log_Dev.general.i(LMBCreateTerminalTask.class, "httpResponseListenerNew#onSuccess", "New terminal " + id + " has been created.");
                if (listener != null) {
                    listener.onTerminalCreated();
                }
            } catch (Exception e) {
                Log_Dev.general.w(LMBCreateTerminalTask.class, "httpResponseListenerNew#onSuccess", e);
                if (listener != null) {
                    listener.onFailed();
                }
            }
        }
    };
}
