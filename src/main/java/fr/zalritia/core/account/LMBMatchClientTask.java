/*
 * Checks a client login against the MATCH_CLIENT endpoint and reports the outcome as an ApiResult
 * through a GetResponse callback. One constructor takes a login and a plain password and encodes
 * the password with EncodeUtils.inMD5. The other reuses the email and encoded password already
 * held in RoverCashVariableInstance. execute answers NO_INTERNET when there is no network, FAILED
 * for a blank email, and only otherwise calls callApi. A successful reply stores the credentials,
 * applies the application template if the body names a valid one, and answers SUCCESS.
 */
package fr.zalritia.core.account;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.auth.AccountMethods;
import fr.zalritia.core.auth.EncodeUtils;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.RCHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.GetterUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class LMBMatchClientTask {

    public enum ApiResult {
        SUCCESS, NO_INTERNET, FAILED
    }

    private static final String TEMPLATE = "application_template";
    private String email;
    private String password;
    /**
     * Receives the outcome of each execute call: NO_INTERNET or FAILED straight from execute, or
     * FAILED or SUCCESS from the HTTP callbacks.
     */
    private GetResponse<ApiResult> onConnectResultListener;

    public LMBMatchClientTask(String login, String plainTextPwd, GetResponse<ApiResult> onConnectResultListener) {
        this.email = login;
        this.password = EncodeUtils.inMD5(plainTextPwd);
        this.onConnectResultListener = onConnectResultListener;
    }

    /**
     * The stored password is passed on as is, because onSuccess saves it in its encoded form.
     */
    public LMBMatchClientTask(GetResponse<ApiResult> onConnectResultListener) {
        this.email = RoverCashVariableInstance.ROVERCASH_EMAIL_CLIENT.get();
        this.password = RoverCashVariableInstance.ROVERCASH_MD5_MDP_CLIENT.get();
        this.onConnectResultListener = onConnectResultListener;
    }

    public void execute() {
        if (!CommonsCore.isNetworkAvailable(CommonsCore.getContext())) {
            onConnectResultListener.onResponse(ApiResult.NO_INTERNET);
        } else if (StringUtils.isNotBlank(email)) {
            callApi();
        } else onConnectResultListener.onResponse(ApiResult.FAILED);
    }

    private void callApi() {
        JSONObject jsonBody = AccountMethods.generateJsonMatchClient(email, password);

        RCHttpRequestNew request = new RCHttpRequestNew(ApiUtil.APIs.MATCH_CLIENT.toString(), new httpResponseListenerNew() {
            @Override
            public void onFailed(int code, String message) {
                Log_Dev.general.w(LMBMatchClientTask.class, "callApi#onFailed", "Code " + code + ": " + message);
                onConnectResultListener.onResponse(ApiResult.FAILED);
            }

            // Any success response counts as a match, so the credentials are saved before the body
            // is read. If reading fails later, the caller gets FAILED, but the new credentials
            // stay stored.
            @Override
            public void onSuccess(HttpResponseNew hrn) {
                //Si on n'a pas fail, c'est que le match est validé.
                RoverCashVariableInstance.ROVERCASH_EMAIL_CLIENT.set(email);
                RoverCashVariableInstance.ROVERCASH_MD5_MDP_CLIENT.set(password);
                try {
                    JSONObject robj = hrn.body;
                    Log_Dev.general.i(LMBMatchClientTask.class, "callApi", "" + robj);
                    try {
                        // ApplicationTemplate.valueOf throws IllegalArgumentException when the
                        // value matches no constant. That case is ignored and the current template
                        // is kept.
                        String application = GetterUtil.getString(robj, TEMPLATE);
                        ApplicationTemplate appTmp = ApplicationTemplate.valueOf(application);
                        ApplicationTemplate.setTemplate(appTmp);
                    } catch (IllegalArgumentException e) {
                        //dans le cas ou le template n'est pas envoyé par l'api matchclient
                    }
                    // Exceptions other than IllegalArgumentException skip this line and reach the
                    // outer catch, which reports FAILED.
                    onConnectResultListener.onResponse(ApiResult.SUCCESS);
                } catch (Exception e) {
                    onConnectResultListener.onResponse(ApiResult.FAILED);
                }
            }
        });

        request.executePost(jsonBody.toString());
    }
}
