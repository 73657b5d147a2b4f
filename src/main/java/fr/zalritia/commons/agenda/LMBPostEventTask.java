/*
 * Sends one agenda event to the agenda web service as a create, update or delete, and reports the
 * outcome through OnPostEventResultListener. The static entry points fix the HTTP method, check
 * connectivity, serialize the event with toJSON for that method, then build a one-shot task and
 * call execute. The request answers through responseListener, which turns failure and success into
 * onFailRequest and onTaskAccomplished. An exception while building or sending the request also
 * ends in onFailRequest.
 */
package fr.zalritia.commons.agenda;

import android.content.Context;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.api.utils.HttpMethods;
import fr.zalritia.core.internet.httpRequest.HttpRequestNew;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.core.model.agenda.LMBEvenement;
import fr.zalritia.tpe.utils.Utils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class LMBPostEventTask {

    private static final String TAG = "LMBPostEventTask";

    private static final String DATA = "data";
    private static final String REF_ERROR = "ref_error";

    /**
     * Request body and parameters. For POST and DELETE the constructor adds current_id_agenda into
     * this same object, so the JSON returned by toJSON is changed in place.
     */
    private final JSONObject params;
    private final HttpMethods.OkMethod method;
    private final OnPostEventResultListener onPostEventResultListener;

    private LMBPostEventTask(JSONObject jsonObject, HttpMethods.OkMethod post, OnPostEventResultListener onPostEventResultListener) {
        params = jsonObject;
        // Only POST and DELETE carry the current agenda id; a PUT sends the event JSON exactly as
        // toJSON produced it.
        if(post == HttpMethods.POST || post == HttpMethods.DELETE){
            Utils.JSONUtils.put(params, "current_id_agenda", MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CURRENT_ID_AGENDA));
        }
        this.method = post;
        this.onPostEventResultListener = onPostEventResultListener;
    }

    public void execute(){
        try {
            // The params are attached to the request itself; POST and PUT also send them as the
            // body string, while DELETE sends no body.
            HttpRequestNew hrn = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, ApiUtil.APIs.AGENDA.toString(), responseListener)
                    .addAcceptedSuccessCode(HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_NO_CONTENT)
                    .setParams(params);
            if (method == HttpMethods.POST) {
                hrn.executePost(params.toString(), false);
            } else if (method == HttpMethods.PUT) {
                hrn.executePut(params.toString());
            } else if (method == HttpMethods.DELETE) {
                hrn.executeDelete();
            }
        } catch (Exception e) {
            // Null check because callers may pass no listener; the response callbacks below check
            // the same way.
            if(onPostEventResultListener != null){
                onPostEventResultListener.onFailRequest();
            }
        }
    }

    /**
     * Created by a field initializer, so it exists before the constructor body runs and before
     * execute hands it to the request.
     */
    private final httpResponseListenerNew responseListener = new httpResponseListenerNew() {

        @Override
        public void onFailed(int httpResponseCode, String response) {
            if(onPostEventResultListener != null){
                onPostEventResultListener.onFailRequest();
            }
        }

        @Override
        public void onSuccess(HttpResponseNew hrn) {
            if(onPostEventResultListener != null){
                onPostEventResultListener.onTaskAccomplished();
            }
        }
    };

    private static void postEvent(HttpMethods.OkMethod post, LMBEvenement evenement, OnPostEventResultListener onPostEventResultListener) {
        // When offline, the call stops here without building a task; the listener is called
        // without a null check, so this path needs a non-null listener.
        if(!HttpUtils.isConnected()){
            onPostEventResultListener.onFailNoConnection();
            return;
        }
        new LMBPostEventTask(evenement.toJSON(post), post, onPostEventResultListener).execute();
    }

    public static void createEvent(Context context, LMBEvenement evenement, OnPostEventResultListener onPostEventResultListener){
        postEvent(HttpMethods.POST, evenement, onPostEventResultListener);
    }

    public static void editEvent(Context context, LMBEvenement evenement, OnPostEventResultListener onPostEventResultListener){
        postEvent(HttpMethods.PUT, evenement, onPostEventResultListener);
    }

    public static void deleteEvent(Context context, LMBEvenement evenement, OnPostEventResultListener onPostEventResultListener){
        postEvent(HttpMethods.DELETE, evenement, onPostEventResultListener);
    }

    /**
     * onFailNoConnection is reported before any task is built; the other two come from the request
     * outcome or from an exception in execute.
     */
    public interface OnPostEventResultListener{
        void onTaskAccomplished();
        void onFailRequest();
        void onFailNoConnection();
    }
}
