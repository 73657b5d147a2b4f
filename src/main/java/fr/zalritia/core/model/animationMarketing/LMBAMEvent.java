/*
 * Sends marketing-condition updates to the server and applies the updates the server pushes back.
 * notifyAmConditionUpdate posts the condition uuid and its params to the web service of the chosen
 * AMEvent. If the call fails, it queues the same body through ConnecteurManager as a CUSTOM event
 * named after that AMEvent. manageAmConditionUpdate works in the other direction: it resolves a
 * message's condition uuid to the local condition type and id with two SQL queries, then hands the
 * message to that type's handler.
 */
package fr.zalritia.core.model.animationMarketing;

import android.database.DatabaseUtils;

import fr.zalritia.core.animationMarketing.AMConditionsEnum;
import fr.zalritia.core.animationMarketing.ConditionsCheckClients;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBEventMaker;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBAMEvent {

    public enum AMEvent{
        /**
         * Both counter kinds post to the same UPDATE_COMPTEUR service and differ only in the event
         * name used when the update has to be queued.
         */
        COMPTEUR_INDIVIDUEL(ApiUtil.APIs.UPDATE_COMPTEUR.toString(), "update_am_compteur_individuel"),
        COMPTEUR(ApiUtil.APIs.UPDATE_COMPTEUR.toString(), "update_am_compteur"),
        LISTE(ApiUtil.APIs.UPDATE_LISTE.toString(), "update_am_liste");

        /**
         * ws is the service path given to the HTTP request, while eventName is used only by the
         * failure fallback.
         */
        String ws;
        String eventName;
        AMEvent(String ws, String eventName){
            this.ws = ws;
            this.eventName = eventName;
        }
    }


    private static final String UUID_AM_CONDITION = "uuid_am_condition";
    private static final String PARAMS = "params";

    /**
     * idMessage is sent under uuid_am_condition, the same key manageAmConditionUpdate reads from
     * incoming messages.
     */
    public static void notifyAmConditionUpdate(final AMEvent amEvent, String idMessage, JSONObject params){
        JSONObject postData = new JSONObject();
        try {
			postData.put(UUID_AM_CONDITION, idMessage);
			postData.put(PARAMS, params);
            // A final reference lets the anonymous listener queue exactly the body that was
            // posted.
            final JSONObject body = postData;
            new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, amEvent.ws, new httpResponseListenerNew() {
                @Override
                public void onFailed(int error_code, String error_message) {
                    Log_Dev.client.d(LMBAMEvent.class, "notifyAmConditionUpdate.onFailed", "Echec de l'appel de l'api "+amEvent.ws+" code "+error_code+" message "+error_message);
                    // On failure the update is not dropped: the body is converted to a map and
                    // queued as a CUSTOM event whose model name is amEvent.eventName.
                    ConnecteurManager.queueIn(new LMBEventMaker() {
                        @Override
                        public String getEvtModelName() {
                            return amEvent.eventName;
                        }
                        @Override
                        public Map<String, Object> getParams() {
                            return JsonUtils.jsonToMap(body);
                        }

                        @Override
                        public Map<String, Object> getMapForEDI() {
                            // The EDI map is the same map as the event params.
                            return getParams();
                        }

                        @Override
                        public int getIdRefType() {
                            // The queued event carries no reference type id and no reference,
                            // since it is tied to a condition uuid rather than to a stored object.
                            return 0;
                        }

                        @Override
                        public String getRefLmb() {
                            return null;
                        }
                    }, LMBEvent.Type.CUSTOM);
                }
                @Override
                public void onSuccess(HttpResponseNew response) {
                    // On success the response body is only logged and nothing else is done with
                    // it.
                    Log_Dev.client.d(LMBAMEvent.class, "notifyAmConditionUpdate.onSuccess", "Retour de l'appel de l'api "+amEvent.ws+" : "+response.string);
                }
            }).executePost(postData.toString(), false);
        } catch (JSONException e) {
            // If the body cannot be built, nothing is posted and nothing is queued.
            e.printStackTrace();
        }
    }

    //La condition a été mise a jour au niveau du serveur
    //On met a jour cette instance
    public static void manageAmConditionUpdate(JSONObject message) {
        String idCondition = GetterUtil.getString(message, UUID_AM_CONDITION);
        // sqlEscapeString wraps the uuid in quotes and escapes any quotes inside it, so it goes
        // into the query as one string literal. The join returns the type ref of the condition.
        String libConditionType = QueryExecutor.rawSelectValue("SELECT amct.ref_am_condition_type FROM am_conditions_types amct JOIN am_conditions amc ON amct.id_am_condition_type = amc.id_am_condition_type AND amc.uuid = "+ DatabaseUtils.sqlEscapeString(idCondition));
		// This is the local numeric id of the same condition, and it is what the handler receives
		// alongside the raw message.
		Long idConditionLocal = QueryExecutor.rawSelectLong("SELECT id_am_condition FROM am_conditions WHERE uuid = "+ DatabaseUtils.sqlEscapeString(idCondition));
		try{
            // An unknown or null type makes valueOf throw. Any exception here, including one from
            // the handler, is logged, and that message is ignored.
            AMConditionsEnum conditionType = AMConditionsEnum.valueOf(libConditionType);
            Log_Dev.am.d(ConditionsCheckClients.AbstractConditionClientCompteur.class, "onValidate", "Maj de la condition "+idConditionLocal+" de type "+libConditionType+" message : "+message);
			// The handler is the conditionsCheck of the enum constant whose name equals the type
			// ref read from the database.
			conditionType.conditionsCheck.manageConditionEvent(idConditionLocal, message);
        }catch (Exception e){
            Log_Dev.am.d(LMBAMEvent.class, "manageAmConditionUpdate", "Echec de la maj de la condition "+idConditionLocal+" de type "+libConditionType+" : "+e);
            e.printStackTrace();
        }
    }
}
