/*
 * Fetches the agenda events between a start and an end date from a web service and hands them to a
 * listener as LMBEvenement objects. execute checks connectivity first: with no connection it
 * reports onFailNoConnection, and otherwise it sends a GET with both dates and the current agenda
 * id. The response listener parses a JSON array and reports either the full list or onFailRequest.
 * Every listener call is skipped when no listener was given.
 */
package fr.zalritia.commons.agenda;

import android.content.Context;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpRequestNew;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.core.model.agenda.LMBEvenement;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBGetEventListTask {

    private static final String TAG = "LMBGetEventListTask";

    private final Context context;
    private final Date searchedDateDebut;
    private final Date searchedDateFin;
    private final OnGetEventResultListener onGetEventResultListener;

    public LMBGetEventListTask(Context context, Date searchedDateDebut, Date searchedDateFin, OnGetEventResultListener onGetEventResultListener){
        this.context = context;
        this.searchedDateDebut = searchedDateDebut;
        this.searchedDateFin = searchedDateFin;
        this.onGetEventResultListener = onGetEventResultListener;
    }

    /**
     * The request's start parameter and the response's start field use the same key, and both are
     * parsed with the request date formatter.
     */
    private static final String API_EVENEMENTS = "/Rovercash/Agenda/Events";
    private static final String PARAM_DATE_DEBUT = "date_debut";
    private static final String PARAM_DATE_FIN = "date_fin";

    private static final String REF_CALENDAR_EVENT = "ref_calendar_event";
    private static final String DATE_DEBUT = "date_debut";
    private static final String TITRE = "titre";
    private static final String NOTE = "note";
    private static final String DUREE = "duree";
    private static final String STATUT = "statut";

    public void execute() {

        // No request is built when offline; only the no-connection callback runs.
        if (HttpUtils.isConnected(context)) {
            //On appelle le webService de récuperation des événements en leur transmettant la date souhaités
            JSONObject params = new JSONObject();
            try {
                params.put(PARAM_DATE_DEBUT, LMBDateFormatters.getFormatterForRequest().format(searchedDateDebut));
                params.put(PARAM_DATE_FIN, LMBDateFormatters.getFormatterForRequest().format(searchedDateFin));
                // A JSONException while filling the parameters is only printed, and the request is
                // still sent with whatever parameters were added.
                params.put("current_id_agenda", MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CURRENT_ID_AGENDA));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // HTTP 201 and 204 are also accepted as success, and the body is expected to be a JSON
            // array.
            new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, API_EVENEMENTS, responseListener)
                    .setParams(params)
                    .addAcceptedSuccessCode(HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_NO_CONTENT)
                    .setResponseType(HttpRequestNew.ResponseType.JSONARRAY)
                    .executeGet();

        }else{
            if(onGetEventResultListener != null){
                onGetEventResultListener.onFailNoConnection();
            }
        }
    }

    /**
     * Field initialiser, so it exists before the constructor runs; it reads the result listener
     * only when a response arrives.
     */
    private final httpResponseListenerNew responseListener = new httpResponseListenerNew() {
        @Override
        public void onFailed(int code_erreur, String reason) {
            if(onGetEventResultListener != null){
                onGetEventResultListener.onFailRequest();
            }
        }

        @Override
        public void onSuccess(HttpResponseNew response) {

            // Events are collected into a list before the listener is called, so the listener
            // receives either every event or none.
            List<LMBEvenement> evenements = new ArrayList<>();
            try {
                // Any exception here, such as a missing key, a date that won't parse or a null
                // array, lands in the catch below, drops the whole list and reports onFailRequest.
                JSONArray eventsJson = response.array;
                for (int i = 0; i < eventsJson.length(); i++) {

                    JSONObject eventJson = eventsJson.getJSONObject(i);
                    // Title and note are HTML-unescaped before use; duration is read as an int.
                    evenements.add(new LMBEvenement(
                            eventJson.getString(REF_CALENDAR_EVENT),
                            LMBDateFormatters.getFormatterForRequest().parse(eventJson.getString(DATE_DEBUT)),
                            eventJson.getInt(DUREE),
                            eventJson.getString(STATUT),
                            StringEscapeUtils.unescapeHtml4(eventJson.getString(TITRE)),
                            StringEscapeUtils.unescapeHtml4(eventJson.getString(NOTE))));
                }
                if(onGetEventResultListener != null){
                    onGetEventResultListener.onTaskAccomplished(evenements);
                }
            } catch (Exception e) {
                if(onGetEventResultListener != null) {
                    onGetEventResultListener.onFailRequest();
                }
                e.printStackTrace();
            }
        }
    };

    /**
     * Exactly one method is called per execute when a listener is set: no connection, a failed or
     * unreadable response, or the parsed events.
     */
    public interface OnGetEventResultListener{
        void onFailNoConnection();
        void onFailRequest();
        void onTaskAccomplished(List<LMBEvenement> evenements);
    }
}
