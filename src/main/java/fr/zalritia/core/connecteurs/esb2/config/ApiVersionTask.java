/*
 * Asks the server for its version with a GET on the VERSIONS path under the API prefix, stores the
 * parsed version globally through LMBVersionning.setVersion, and passes it to the listener.
 * execute() normalises the URL in the same way as the init task and calls onPreExecute before
 * sending. The response listener sends each failure to one of the two onFailed overloads.
 */
package fr.zalritia.core.connecteurs.esb2.config;

import fr.zalritia.core.config.manager.LMBVersionning;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.GetterUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiVersionTask {
    private static final String PREFIX = "http";
    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";
    private static final String DATAS = "datas";
    /**
     * A failure with one of these statuses has its JSON "message" relayed to onFailed(String); any
     * other status calls the no-argument onFailed.
     */
    private final int INIT_ERROR_CODES[] = new int[]{401, 209, 403, 500};
    private static final String VERSION = "version_lmb";

    private OnApiVersionExecutedListener listener;

    public ApiVersionTask(OnApiVersionExecutedListener listener) {
        this.listener = listener;
    }

    public void execute(String url) {
        if (!url.startsWith(PREFIX) && StringUtils.isNotBlank(url)) {
            url = HTTPS + url;
        }
        url = url.replaceAll("\\s+", "");
        listener.onPreExecute();
        new LMBHttpRequestNew(url, "", "", ApiUtil.PrefixApi.API, ApiUtil.APIs.VERSIONS.toString(), responseListener)
                .executeGet();
    }

    private httpResponseListenerNew responseListener = new httpResponseListenerNew() {
        @Override
        public void onFailed(int code, String message) {
            Log_Dev.request.w(getClass(), "onFailed", "Echec de la requête. Code " + code + ": " + message, false);
            if (ArrayUtils.contains(INIT_ERROR_CODES, code)) {
                try {
                    // If the text is not JSON or has no string "message", the JSONException text
                    // is forwarded to the listener instead.
                    JSONObjectParcelable response = new JSONObjectParcelable(message);
                    String responseMessage = response.getString("message");
                    listener.onFailed(responseMessage);
                } catch (JSONException e) {
                    listener.onFailed(e.getMessage());
                }
            } else {
                listener.onFailed();
            }
        }

        @Override
        public void onSuccess(HttpResponseNew httpResponse) {
            try {
                JSONObject datas = httpResponse.body.getJSONObject(DATAS);
                String versionLMB = GetterUtil.getString(datas, VERSION);
                try {
                    // A version string that the constructor rejects with IllegalArgumentException
                    // is reported through onFailed(String), and nothing is stored.
                    LMBVersionning.Version version = new LMBVersionning.Version(versionLMB);
                    // The global version is stored before the listener is told, so
                    // onVersionReceived already sees the new value.
                    LMBVersionning.setVersion(version.toString());
                    Log_Dev.request.d(getClass(), "onSuccess", "Réponse : " + datas);
                    listener.onVersionReceived(version);
                } catch (IllegalArgumentException e) {
                    Log_Dev.request.w(getClass(), "onFailed", "Echec de la conversion : " + e.getMessage());
                    listener.onFailed(e.getMessage());
                }
            } catch (Exception e) {
                listener.onFailed(e.getMessage());
            }
        }
    };

    public interface OnApiVersionExecutedListener {
        /**
         * Has an empty default, so implementers only need the failure and result callbacks.
         */
        default void onPreExecute() {
        }

        void onFailed();

        void onFailed(String errorMessage);

        void onVersionReceived(LMBVersionning.Version versionLMB);
    }
}
