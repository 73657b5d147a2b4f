/*
 * Sends requests to a third-party server whose url, login and password are read from a JSON
 * configuration variable: FID_FID_SERVEUR_CONFIG when fid is true and CLIENT_BDD_SERVEUR_CONFIG
 * otherwise. The POST, GET and PUT entry points first check that the url is not empty. If it is
 * empty, the listener gets onFailed with 500 and a localized message, and no request goes out.
 * getMessageForError maps a few failure codes to localized messages for the user.
 */
package fr.zalritia.core.internet.httpRequest;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.tpe.utils.Utils;

import java.net.HttpURLConnection;

public class HttpRequestBaseTierce extends LMBHttpRequestNew {

    /**
     * Defaults fid to false, so the CLIENT_BDD_SERVEUR_CONFIG settings are used.
     */
    public HttpRequestBaseTierce(ApiUtil.PrefixApi prefixApi, String finishUrl, httpResponseListenerNew rhln) {
        this(prefixApi,finishUrl,false, rhln);
    }

    public HttpRequestBaseTierce(ApiUtil.PrefixApi prefixApi,String finishUrl, boolean fid, httpResponseListenerNew rhln) {
        // Each of the three getters reads the same configuration variable separately and picks the
        // url, login or password key. 201 is accepted as success.
        super(getUrlBaseTierce(fid), getLoginBaseTierce(fid), getMdpBaseTierce(fid),prefixApi, finishUrl, rhln);
        addAcceptedSuccessCode(201);
    }

    @Override
    public void executePost(String body) {
        if(checkValuesBaseTierce()) {
            super.executePost(body);
        }
    }

    @Override
    public void executePost(String body, boolean handleFile) {
        if(checkValuesBaseTierce()) {
            super.executePost(body, handleFile);
        }
    }

    @Override
    public void executeGet() {
        if(checkValuesBaseTierce()) {
            super.executeGet();
        }
    }

    @Override
    public void executePut(String body) {
        if(checkValuesBaseTierce()) {
            super.executePut(body);
        }
    }

    private boolean checkValuesBaseTierce(){
        // Checks the inherited url field. An empty value is reported as a 500, so callers take
        // their usual failure path.
        if(url.isEmpty()){
            responseListener.onFailed(500,
                    CommonsCore.getResourceString(CommonsCore.getContext(), R.string.info_bbd_tierce_empty));
            return false;
        }
        return true;
    }

    public static String getMessageForError(Context context,int code, String errorMessage) {
        // Only 7, 401 and 500 are replaced by localized strings. Any other code returns
        // errorMessage unchanged, so 404 with "x" gives "x". The 500 raised by
        // checkValuesBaseTierce therefore maps to the invalid-data text here.
        switch (code) {
            case 7: // no internet access
                errorMessage = CommonsCore.getResourceString(context, R.string.error_internet_connection);
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                errorMessage = CommonsCore.getResourceString(context, R.string.error_server_inaccessible);
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                errorMessage = CommonsCore.getResourceString(context, R.string.error_invalid_data);
                break;
            default:
                break;
        }
        return errorMessage;
    }

    private static String getUrlBaseTierce(boolean fid){
        return Utils.JSONUtils.getString(MappingManager.getInstance().getVariableValue(fid?RoverCashVariableInstance.FID_FID_SERVEUR_CONFIG:RoverCashVariableInstance.CLIENT_BDD_SERVEUR_CONFIG)
            , "url");
    }

    private static String getLoginBaseTierce(boolean fid){
        return Utils.JSONUtils.getString(MappingManager.getInstance().getVariableValue(fid?RoverCashVariableInstance.FID_FID_SERVEUR_CONFIG:RoverCashVariableInstance.CLIENT_BDD_SERVEUR_CONFIG)
                , "login");
    }

    private static String getMdpBaseTierce(boolean fid){
        return Utils.JSONUtils.getString(MappingManager.getInstance().getVariableValue(fid?RoverCashVariableInstance.FID_FID_SERVEUR_CONFIG:RoverCashVariableInstance.CLIENT_BDD_SERVEUR_CONFIG)
                , "password");
    }
}
