/*
 * Sends requests to an Elasticsearch server whose address, port, user and password come from
 * ELK_Datas, and turns each HTTP outcome into a call on a small listener interface. Each static
 * entry point builds a fresh request on the host:port base, wraps the caller's listener in an
 * httpResponseListenerNew, and runs a single GET, PUT, POST or DELETE. Results arrive only through
 * those callbacks.
 */
package fr.zalritia.core.internet.httpRequest;

import fr.zalritia.core.logger.ELK_Datas;
import fr.zalritia.core.logger.LogSendingProcess;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Interne;
import fr.zalritia.core.utils.GetterUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import qz.Base64;

public class ElasticHttpRequest extends HttpRequestNew{

    static class ELK_API {
        final static String BULK = "/_bulk";
    }

    static class ELK_Keys{
        final static String ACKNOWLEDGE = "acknowledged";
    }

    /**
     * The path is placed after the host:port base, with an empty second argument. 201 counts as
     * success so index creation and bulk writes are not reported as failures. The timeout follows
     * the log sending settings.
     */
    private ElasticHttpRequest(String url, httpResponseListenerNew hrln) {
        super(ELK_Datas.getInstance().getUrl() + ":" + ELK_Datas.getInstance().getPort(), "", url, hrln);
        addAcceptedSuccessCode(201);
        setTimeouts(LogSendingProcess.getInstance().getLogSendingParam().timeout);
    }

    protected void buildRequest() {
        // The credentials are joined as user:password and Base64 encoded, the standard form of an
        // HTTP Basic header.
        addHeader("Authorization", "Basic " + qz.Base64.encodeBytes((ELK_Datas.getInstance().getUser() + ":" + ELK_Datas.getInstance().getPassword()).getBytes()));
    }

    public static void get(httpResponseListenerNew hrln){
        new ElasticHttpRequest("", hrln).executeGet();
    }

    public interface CreateIndexListener{
        void created(boolean acknowledged);
        void error() ;
    }

    /**
     * Creates the index with a PUT on its path and an empty body. created receives the body's
     * acknowledged flag, and any failure code ends in error.
     */
    public static void createIndex(String index, CreateIndexListener listener){
        httpResponseListenerNew hrln = new httpResponseListenerNew() {
            @Override
            public void onFailed(int code, String message) {
                listener.error();
            }

            @Override
            public void onSuccess(HttpResponseNew hrn) {
                JSONObject body = hrn.body;
                listener.created(GetterUtil.getBoolean(body, ELK_Keys.ACKNOWLEDGE));
            }
        };
        new ElasticHttpRequest(File.separator + index, hrln).executePut("");
    }

    public interface CheckIndexListener{
        void error();
        void found(boolean found);
    }

    /**
     * A success means found(true) and a 404 means found(false). Any other failure code goes to
     * error.
     */
    public static void checkIndex(String index, CheckIndexListener listener){
        httpResponseListenerNew hrln = new httpResponseListenerNew() {
            @Override
            public void onFailed(int code, String message) {
                Log_Dev.request.i(getClass(), "checkIndex", "Failed " + code + ": " + message);
                if(code == 404){
                    listener.found(false);
                }else{
                    listener.error();
                }
            }

            @Override
            public void onSuccess(HttpResponseNew hrn) {
                Log_Dev.request.i(getClass(), "checkIndex", "Success: index exist: " + index);
                listener.found(true);
            }
        };
        new ElasticHttpRequest(File.separator + index, hrln).executeGet();
    }

    public interface BulkListener{
        void done(boolean errors);
        void doneWithError();
        void illegalFormat();
        void onTimeout();
    }

    public static void bulk(String json, BulkListener listener){
        // The bulk API needs a body ending in a newline, so one is added when missing. A body
        // already ending with a newline is sent unchanged.
        if(!json.endsWith("\n"))
            json += " \n";
        httpResponseListenerNew hrln = new httpResponseListenerNew() {
            @Override
            public void onFailed(int code, String message) {
                Log_Interne.log.d(ElasticHttpRequest.class,"bulk","OnFailed : " +code+": "+message);
                // 400, 403 and 500 are reported as a malformed payload, and the custom timeout
                // code as onTimeout. Any other failure calls done(false).
                if(code == 400 || code == 403 || code == 500)
                    listener.illegalFormat();
                else if(code == CustomHttpErrorCode.TIMEOUT.errorCode)
                    listener.onTimeout();
                else
                    listener.done(false);
            }

            @Override
            public void onSuccess(HttpResponseNew hrn) {
                JSONObject body = hrn.body;
                // A missing errors key reads as false, so a success body without it calls
                // done(true).
                boolean errors = GetterUtil.getBoolean(body, "errors", false);
                if(errors)
                    logError(body);
                if(errors){
                    listener.doneWithError();
                }else
                    listener.done(true);
            }

            // Logs only the first item whose index status is not 201, then stops. For example,
            // with statuses 201, 400 and 409 only the 400 item is logged. A parsing exception,
            // such as a missing items array, is printed and swallowed, so the listener call still
            // follows.
            private void logError(JSONObject json){
                try {
                    JSONArray lines = json.getJSONArray("items");
                    for(int i=0;i<lines.length();i++) {
                        json = lines.getJSONObject(i);
                        json = json.getJSONObject("index");
                        if(GetterUtil.getInt(json, "status") != 201){
                            JSONObject jError = GetterUtil.getJson(json, "error");
                            String index = GetterUtil.getString(json, "_index");
                            Log_Interne.log.d(getClass(), "bulk", "Erreur lors de l'envois d'un log d'index " + index + " : " + jError.toString());
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        new ElasticHttpRequest(ELK_API.BULK, hrln).executePost(json);
    }

    public interface DeleteListener{
        void deleted(boolean ack);
        void error();
    }

    /**
     * Deletes with a DELETE on the index path. On success, deleted receives the acknowledged flag.
     */
    public static void deleteIndex(String index, DeleteListener listener){
        httpResponseListenerNew hrln = new httpResponseListenerNew() {
            @Override
            public void onFailed(int code, String message) {
                Log_Dev.request.d(getClass(),"","");
            }

            @Override
            public void onSuccess(HttpResponseNew hrn) {
                JSONObject body = hrn.body;
                listener.deleted(GetterUtil.getBoolean(body, ELK_Keys.ACKNOWLEDGE));
            }
        };
        new ElasticHttpRequest(File.separator + index , hrln).executeDelete();
    }


}
