/*
 * Registers this terminal with the server's initialisation web service and turns the reply into
 * callbacks on an ApiInitListener. The constructor reads the URL, activation code and application
 * code from NewAppData once. execute() normalises the URL, calls onPreExecute, builds a JSON body
 * describing the terminal and the requested init mode, and posts it. The reply comes back through
 * responseListener. onFailed turns error statuses into an onInitFailed code and message. onSuccess
 * reads the "datas" object, stores the client uuid and licence key in configuration variables, and
 * passes the URL, credentials, connector id, init info, preferences and catalogue mode to
 * listener.onSuccess.
 */
package fr.zalritia.core.connecteurs.esb2.config;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RCCore;
import fr.zalritia.core.clientServeur.devices.TabletDeviceHolder;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.synchro_catalogue_new.CatalogueMode;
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

public class ApiInitTask {

    private NewAppData newAppData;
    private boolean synchFromRc;
    private ForceInitParam param;
    private ApiInitListener listener;

    private String appUrl;
    private String appCode;
    private NewAppData.CODE_APPLICATION codeApplication;

    private static final String PREFIX = "http";
    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";
    /**
     * Failures with these HTTP statuses are expected to carry a JSON body with its own "code" and
     * "message", which replace the HTTP values; any other status is passed on unchanged.
     */
    private final int INIT_ERROR_CODES[] = new int[]{401, 209, 403, 500};

    public static final String FORCE = "force";
    public static final String IS_SAME_DEVICE = "same_device";
    public static final String NONE = "none";

    private static final String DATAS = "datas";
    private static final String URL = "url";
    private static final String PREFERENCES = "user_preferences";
    private static final String MODE_CATALOGUE = "mode_catalogue";
    private static final String INFO_INIT = "informations_initialisation";
    private static final String LOGIN = "login";
    private static final String PASSWORD = "password";
    private static final String RC_UUID_CLIENT = "RC_uuid_client";
    private static final String RC_LICENCE_KEY = "RC_licence_key";
    private static final String ID_EDI_CANAL = "id_edi_canal";
    private static final String CODE_ACTIVATION = "code_activation";
    private static final String CODE_VERSION = "code_version";
    private static final String INFOS_TERMINAL = "infos_terminal";
    private static final String CODE_APPLICATION = "code_application";
    private static final String APPLICATION_FLAVOR = "application_flavor";
    private static final String DEVICE_TYPE = "device_type";
    private static final String ID_CONNECTEUR = "id_connecteur";
    private static final String UUID_DEVICE = "uuid_device";
    private static final String FORCE_INIT = "force_init";
    private static final String REINSTALL = "reinstall";
    private static final String SYNCH_FROM_RC = "sync_from_rc";

    /**
     * The URL, activation code and application code are read here and not again, while isReinstall
     * is read from newAppData only when execute runs.
     */
    ApiInitTask(NewAppData newAppData, boolean synchFromRc, ForceInitParam param, ApiInitListener listener) {
        this.newAppData = newAppData;
        this.appUrl = newAppData.getUrl();
        this.appCode = newAppData.getCodeActivation();
        this.codeApplication = newAppData.getCodeApplication();
        this.synchFromRc = synchFromRc;
        this.param = param;
        this.listener = listener;
    }

    /**
     * Same as the main constructor with synchFromRc set to false, so the body sends sync_from_rc
     * as 0.
     */
    ApiInitTask(NewAppData newAppData, ForceInitParam param, ApiInitListener listener) {
        this(newAppData, false, param, listener);
    }

    private enum deviceType {
        TAB, TEL
    }

    /**
     * Each constant carries the string sent as force_init in the body; for example, SAME_DEVICE
     * sends "same_device", the same text as the IS_SAME_DEVICE constant.
     */
    public enum ForceInitParam {
        NO_PARAM("none"),
        SAME_DEVICE("same_device"),
        FORCE_INIT("force");

        public String param;

        ForceInitParam(String param) {
            this.param = param;
        }
    }


    public void execute() {

        if (!appUrl.startsWith(PREFIX) && StringUtils.isNotBlank(appUrl)) {
            appUrl = HTTPS + appUrl;
        }

        // Called before the body is built, so a failure while building it produces
        // onInitFailed(-1, null) after onPreExecute.
        listener.onPreExecute();


        try {
            //Construction du bodyJSON
            JSONObject bodyJSON = new JSONObjectParcelable();
            bodyJSON.put(CODE_ACTIVATION, appCode);
            bodyJSON.put(CODE_APPLICATION, codeApplication.getCode());
            bodyJSON.put(CODE_VERSION, CommonsCore.getRoverCashVersionWithoutBuildNumber());
            bodyJSON.put(INFOS_TERMINAL, CommonsCore.getDeviceName());
            bodyJSON.put(APPLICATION_FLAVOR, RCCore.flavor);
            bodyJSON.put(FORCE_INIT, param.param);
            // The reinstall key is present only when true and is left out entirely otherwise.
            if (newAppData.isReinstall()) {
                bodyJSON.put(REINSTALL, true);
            }
            // The boolean is sent as an integer, 1 or 0.
            bodyJSON.put(SYNCH_FROM_RC, synchFromRc ? 1 : 0);
            bodyJSON.put(MODE_CATALOGUE, CatalogueMode.getLastEsclaveCatalogueMode().toJson());
            // uuid_device is included only when the tablet holder has a device.
            if (TabletDeviceHolder.getInstance().getDevice() != null) {
                bodyJSON.put(UUID_DEVICE, TabletDeviceHolder.getInstance().getUuuidDevice());
            }
            bodyJSON.put("id_terminal", MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ID_TERMINAL));
            // String.matches needs the whole screen-mode value to match, so only an exact
            // "rovercash_tablet" gives "TAB"; any other value, such as "rovercash_tablet_x", gives
            // "TEL".
            bodyJSON.put(DEVICE_TYPE, ((MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_SCREEN_MODE).matches("rovercash_tablet")) ? deviceType.TAB : deviceType.TEL).name());

            appUrl = appUrl.replaceAll("\\s+", "");

            // The POST below goes to the INITV2 path under the WS prefix with timeouts of 300 set
            // on the request, and its result arrives in responseListener.
            Log_Dev.init.i(ApiInitTask.class, "execute", "Appel de l'api d'initialisation. body : " + bodyJSON.toString());

            //Lancement de la requète
            new LMBHttpRequestNew(appUrl, "", "", ApiUtil.PrefixApi.WS, ApiUtil.APIs.INITV2.toString(), responseListener)
                    .setTimeouts(300, 300, 300)
                    .executePost(bodyJSON.toString(), false);
        } catch (Exception e) {
            // Any exception while building the body or starting the request is reported as code -1
            // with no message.
            Log_Dev.init.e(ApiInitTask.class, "execute", e.getMessage());
            listener.onInitFailed(-1, null);
        }

    }


    private httpResponseListenerNew responseListener = new httpResponseListenerNew() {
        @Override
        public void onFailed(int code, String message) {
            Log_Dev.edi.w(ApiInitTask.class, "onFailed", "Echec de la tache d'init. Code " + code + ": " + message);
            // For a listed status, the failure text is parsed as JSON; for example, a 403 with
            // {"code":12,"message":"x"} gives onInitFailed(12, "x"). If parsing fails, the HTTP
            // code is kept and the message becomes null.
            if (ArrayUtils.contains(INIT_ERROR_CODES, code)) {
                try {
                    JSONObjectParcelable response = new JSONObjectParcelable(message);
                    String responseMessage = GetterUtil.getString(response, "message");
                    int responseCode = GetterUtil.getInt(response, "code");
                    listener.onInitFailed(responseCode, responseMessage);
                } catch (Exception e) {
                    listener.onInitFailed(code, null);
                }
            } else {
                // Other statuses, including custom request error codes, forward the HTTP code and
                // the raw message.
                listener.onInitFailed(code, message);
            }
        }

        @Override
        public void onSuccess(HttpResponseNew httpResponse) {
            try {
                JSONObject bodyResponse = httpResponse.body;
                // Copie du retour sans les identifiants pour le log
                JSONObject bodyToLog = new JSONObject(bodyResponse.toString());
                JSONObject datasToLog = bodyToLog.optJSONObject(DATAS);
                if (datasToLog != null) {
                    datasToLog.remove(PASSWORD);
                    datasToLog.remove(RC_LICENCE_KEY);
                }
                Log_Dev.init.i(ApiInitTask.class, "execute", "Message retour de l'api d'initialisation : " + bodyToLog.toString());
                // getJSONObject throws JSONException when "datas" is missing, which ends in
                // onInitFailed with the status of the response.
                JSONObject datas = bodyResponse.getJSONObject(DATAS);

                String url = datas.getString(URL);
                if (url.startsWith(HTTP)) {
                    url = url.replace(HTTP, HTTPS);
                }

                String rcUuidClient = GetterUtil.getString(datas, RC_UUID_CLIENT);
                String rcLicence = GetterUtil.getString(datas, RC_LICENCE_KEY);

                // Both values must be non-blank; if either one is blank, neither variable is
                // written and only a warning is logged.
                if (StringUtils.isNoneBlank(rcUuidClient, rcLicence)) {
                    RoverCashVariableInstance.ROVERCASH_EMAIL_CLIENT.set(rcUuidClient);
                    RoverCashVariableInstance.ROVERCASH_MD5_MDP_CLIENT.set(rcLicence);
                } else {
                    Log_Dev.general.w(ApiInitTask.class, "init.onSuccess", "Attention, la licence client RC n'est pas configurée sur ce LMB !! ");
                }

                // Login, password, connector id and initialisation info are required: a missing or
                // wrongly typed key throws JSONException and skips onSuccess.
                String login = datas.getString(LOGIN);
                String pwd = datas.getString(PASSWORD);
                int idConnecteur = datas.getInt(ID_CONNECTEUR);
                JSONObject infoInit = datas.getJSONObject(INFO_INIT);
                url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;

                JSONObject preference = null;
                // Preferences are optional: if the key is absent or not an object, an empty
                // JSONObject is used.
                try {
                    preference = datas.getJSONObject(PREFERENCES);
                } catch (JSONException e) {
                    preference = new JSONObject();
                }
                CatalogueMode catalogueMode;
                // Catalogue mode is optional: any exception, including one from fromJson, falls
                // back to a default CatalogueMode.
                try {
                    catalogueMode = CatalogueMode.fromJson(datas.getJSONObject(MODE_CATALOGUE));
                } catch (Exception e) {
                    Log_Dev.init.w(ApiInitTask.class, "onSuccess", "Erreur sur la réception de la variable de config mode_catalogue : " + e.getMessage());
                    catalogueMode = new CatalogueMode();
                }

                Log_Dev.start.i(ApiInitTask.class, "onSuccess", "Datas : " + infoInit);

                listener.onSuccess(url, login, pwd, idConnecteur, infoInit, preference, catalogueMode);
            } catch (JSONException e) {
                Log_Dev.init.w(ApiInitTask.class, "onSuccess", "Echec de l'initialisation " + e.getMessage());
                listener.onInitFailed(httpResponse.code, e.getMessage());
            }
        }
    };


    /**
     * execute calls onPreExecute at its start; a run then ends in either onSuccess or
     * onInitFailed.
     */
    interface ApiInitListener {
        void onPreExecute();

        void onSuccess(String url, String login, String mdp, int idConnecteur, JSONObject infoInit, JSONObject preference, CatalogueMode catalogueMode);

        void onInitFailed(int code, String message);
    }
}
