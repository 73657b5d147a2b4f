/*
 * Searches, fetches and saves ClientTierce records through HttpRequestBaseTierce calls, and reads
 * two flags from the CLIENT_BDD_SERVEUR_CONFIG mapping variable. rechercheTierce takes one of two
 * paths. When the filters carry a numero_fidelite, it resolves the fidelity account first and then
 * fetches that single client through getClientTierce. Otherwise it posts the filters to the search
 * route and builds one ClientTierce per entry of the "clients" array. Failures reach the caller's
 * listener with text from HttpRequestBaseTierce.getMessageForError, except a null param, which
 * uses the error_invalid_data resource string.
 */
package fr.zalritia.core.model.clients;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.factory.factoryExterne.ClientTierceFactory;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpRequestBaseTierce;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.internet.utils.SearchEngineParam;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientTierceUtils {

    /**
     * Callback for rechercheTierce. On the fidelity path onSucces (spelled as it stands) receives
     * a one-element list; on the search path it receives one entry per "clients" element.
     */
    public interface SearchClientTierceListener {
        void onSucces(List<? extends Client> clientTerces);

        void onFailed(int errorCode, String message);
    }

    public static void rechercheTierce(Context context, SearchEngineParam param, boolean sync, SearchClientTierceListener listener) {
        // A null param is reported as a failure with error code 0 and the localized
        // error_invalid_data text, before any request is built.
        if (param == null) {
            String resourceString = CommonsCore.getResourceString(context, R.string.error_invalid_data);
            Log_Dev.client.e(ClientTierceUtils.class, "rechercheTierce.onFailed", "Message " + resourceString);
            listener.onFailed(0, resourceString);
            return;
        }
        Log_Dev.client.d(ClientTierceUtils.class, "rechercheTierce", "Params : " + param.toString());
        // The same filter object is used twice: it is inspected for numero_fidelite, and on the
        // search path it is posted as the request body.
        JSONObject filtres = param.toJSON(false);
        // A fidelity number takes precedence over every other filter, since only its value is used
        // on this path. The sync flag is not passed along here.
        if (filtres.has("numero_fidelite")) {
            ClientTierceFideliteUtils.getCompteFideliteTierce(Utils.JSONUtils.getString(filtres, "numero_fidelite"), new ClientTierceFideliteUtils.GetCompteFideliteTierceListener() {
                @Override
                public void onFailed(int errorCode, String message) {
                    Log_Dev.client.e(getClass(), "rechercheTierce.onFailed", "Message " + message);
                    listener.onFailed(errorCode, HttpRequestBaseTierce.getMessageForError(context, errorCode, message));
                }

                @Override
                public void onSuccess(CompteFideliteClientTierce compteFidelite) {
                    // Second step: the account's client id is fetched with getClientTierce, which
                    // also merges fidelity data. The single result is wrapped in a list to match
                    // the SearchClientTierceListener signature.
                    getClientTierce(context, compteFidelite.getIdClient(), new GetClientTierceListener() {
                        @Override
                        public void onFailed(int errorCode, String message) {
                            Log_Dev.client.e(getClass(), "rechercheTierce.onFailed", "Message " + message);
                            listener.onFailed(errorCode, HttpRequestBaseTierce.getMessageForError(context, errorCode, message));
                        }

                        @Override
                        public void onSuccess(ClientTierce clientTierce) {
                            Log_Dev.client.d(getClass(), "rechercheTierce.onSuccess", "clientId : " + clientTierce.getKeyValue());
                            List<ClientTierce> result = new ArrayList<>();
                            result.add(clientTierce);
                            listener.onSucces(result);
                        }
                    });
                }
            });
        } else {
            // Search path: the route is PrefixApi.EMPTY plus SEARCH_CLIENTS_TIERCE, and both
            // outcomes are answered by the anonymous listener below.
            HttpRequestBaseTierce http = new HttpRequestBaseTierce(ApiUtil.PrefixApi.EMPTY, ApiUtil.APIs.SEARCH_CLIENTS_TIERCE.toString(), new httpResponseListenerNew() {
                @Override
                public void onFailed(int errorCode, String message) {
                    Log_Dev.client.e(getClass(), "rechercheTierce.onFailed", "Erreur Code " + errorCode + ", Message " + message);
                    listener.onFailed(errorCode, HttpRequestBaseTierce.getMessageForError(context, errorCode, message));
                }

                @Override
                public void onSuccess(HttpResponseNew response) {
                    List<ClientTierce> result = new ArrayList<>();
                    JSONObject body = response.body;
                    JSONArray retour = GetterUtil.getJsonArray(body, "clients");
                    Log_Dev.client.d(getClass(), "rechercheTierce.onSuccess", "body : " + (body != null ? body.toString() : "null"));
                    // Each "clients" element becomes a ClientTierce through the factory.
                    // loadCaracsFromJson runs before the client is added, so the characteristics
                    // are filled from the same JSON the caller receives.
                    for (int i = 0; i < retour.length(); i++) {
                        ClientTierce clientTierce = ClientTierceFactory.get(Utils.JSONUtils.getJSONObject(retour, i));
                        clientTierce.loadCaracsFromJson();
                        result.add(clientTierce);
                    }
                    listener.onSucces(result);
                }
            });
            // The caller's sync choice is applied to the request before the POST is issued.
            http.responseInBackground(sync);
            http.executePost(filtres.toString(), false);
        }
    }

    /**
     * Used both by callers of getClientTierce and by
     * ClientTierceFideliteUtils.getClientFideliteTierce to return the fidelity-enriched client.
     */
    public interface GetClientTierceListener {
        void onFailed(int errorCode, String message);

        void onSuccess(ClientTierce clientTierce);
    }

    public static void getClientTierce(Context context, long idClient, GetClientTierceListener listener) {
        Log_Dev.client.d(ClientTierceUtils.class, "getClientTierce", "idClient : " + idClient);
        // The route is GET_CLIENT_TIERCE with the id, converted by GetterUtil.getString, appended
        // directly.
        HttpRequestBaseTierce httpRequest = new HttpRequestBaseTierce(ApiUtil.PrefixApi.EMPTY, ApiUtil.APIs.GET_CLIENT_TIERCE.toString() + GetterUtil.getString(idClient), new httpResponseListenerNew() {
            @Override
            public void onFailed(int errorCode, String message) {
                Log_Dev.client.e(getClass(), "getClientTierce.onFailed", "Erreur Code " + errorCode + ", Message " + message);
                listener.onFailed(errorCode, HttpRequestBaseTierce.getMessageForError(context, errorCode, message));
            }

            @Override
            public void onSuccess(HttpResponseNew response) {
                JSONObject body = response.body;
                Log_Dev.client.d(getClass(), "getClientTierce.onSuccess", "body : " + (body != null ? body.toString() : "null"));
                ClientTierce clientTierce = ClientTierceFactory.get(body);
                clientTierce.loadCaracsFromJson();

                // Fidelity enrichment is best effort. If it fails, the plain client parsed from
                // the body is still delivered through onSuccess, so callers of getClientTierce
                // never see that failure.
                ClientTierceFideliteUtils.getClientFideliteTierce(clientTierce, new GetClientTierceListener() {
                    @Override
                    public void onFailed(int errorCode, String message) {
                        listener.onSuccess(clientTierce);
                    }

                    @Override
                    public void onSuccess(ClientTierce clientTierceFidelite) {
                        listener.onSuccess(clientTierceFidelite);
                    }
                });
            }
        });
        // This fetch passes false to responseInBackground no matter which path called it,
        // including the fidelity path of rechercheTierce.
        httpRequest.responseInBackground(false);
        httpRequest.executeGet();
    }

    public static void saveClientTierce(Context context, ClientTierce clientTierce, Client.saveListener saveListener) {
        Log_Dev.client.d(ClientTierceUtils.class, "saveClientTierce", "client : " + clientTierce.toString());
        String apiCall;

        // A key of -1 marks a client not yet created. For example, key -1 goes to the
        // CREATION_CLIENT_TIERCE route, and key 57 goes to the EDITION_CLIENT_TIERCE route
        // followed by "57".
        if (clientTierce.getKeyValue() == -1l) {
            apiCall = ApiUtil.APIs.CREATION_CLIENT_TIERCE.toString();
        } else {
            apiCall = ApiUtil.APIs.EDITION_CLIENT_TIERCE.toString() + clientTierce.getKeyValue();
        }

        HttpRequestBaseTierce httpRequest = new HttpRequestBaseTierce(ApiUtil.PrefixApi.EMPTY, apiCall, new httpResponseListenerNew() {
            @Override
            public void onFailed(int errorCode, String message) {
                Log_Dev.client.e(getClass(), "saveClientTierce.onFailed", "Erreur Code " + errorCode + ", Message " + message);
                // Save failures send a localized generic "error" string first, then the message
                // mapped from the HTTP error, as the two strings of Client.saveListener.onFailed.
                saveListener.onFailed(CommonsCore.getResourceString(context, R.string.error), HttpRequestBaseTierce.getMessageForError(context, errorCode, message));
            }

            @Override
            public void onSuccess(HttpResponseNew response) {
                JSONObject body = response.body;
                Log_Dev.client.d(getClass(), "getClientTierce.onSuccess", "body : " + (body != null ? body.toString() : "null"));
                // The listener receives a new ClientTierce parsed from the server's reply, not the
                // instance that was passed in.
                ClientTierce clientTierce = ClientTierceFactory.get(body);
                clientTierce.loadCaracsFromJson();
                saveListener.onDone(clientTierce);
            }
        });
        httpRequest.responseInBackground(false);
        // Existing clients are sent with PUT and new ones with POST. Both carry
        // ClientTierceFactory.getParams of the input client as the body.
        if (clientTierce.getKeyValue() > -1L) {
            httpRequest.executePut(ClientTierceFactory.getParams(clientTierce).toString());
        } else {
            httpRequest.executePost(ClientTierceFactory.getParams(clientTierce).toString());
        }
    }


    /**
     * Both flags read the same config object, with false passed as the default when the key cannot
     * be read.
     */
    public static boolean getModificationBaseTierce() {
        JSONObject connecteurs = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CLIENT_BDD_SERVEUR_CONFIG);
        return Utils.JSONUtils.getBoolean(connecteurs, "edit_client", false);
    }

    public static boolean getCreationBaseTierce() {
        JSONObject connecteurs = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CLIENT_BDD_SERVEUR_CONFIG);
        return Utils.JSONUtils.getBoolean(connecteurs, "create_client", false);
    }
}
