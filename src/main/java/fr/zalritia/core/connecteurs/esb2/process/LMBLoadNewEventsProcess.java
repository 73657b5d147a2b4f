/*
 * Builds the batch of unsent emission messages to push. It reads up to the pushMessages limit of
 * rows from esb_emission_queue whose date_envoi is null or empty, and wraps each row as an object
 * with type_message, id_message and contenu. It returns the JSON array and the ids of the rows it
 * holds, in the same order.
 */
package fr.zalritia.core.connecteurs.esb2.process;

import android.util.Pair;

import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBLoadNewEventsProcess {

    public Pair<JSONArray, List<Long>> process() {
        List<HashMap<String, Object>> datas = QueryExecutor.rawSelect("SELECT id, message, ref_msg_type FROM esb_emission_queue WHERE date_envoi IS NULL OR date_envoi = \"\" LIMIT " + ConfigAPK.getLimitMessages(ConfigAPK.DaemonConfig.DaemonKey.pushMessages));
        if (datas == null || datas.isEmpty()) {
            // With no rows both parts are empty objects, not null.
            return new Pair<>(new JSONArrayParcelable(), new ArrayList<>());
        }
        JSONObject joMessage;
        List<Long> ids = new ArrayList<>(datas.size());
        JSONArray messages = new JSONArrayParcelable();

        for (HashMap<String, Object> data : datas) {
            try {
                joMessage = GetterUtil.getJson(data, "message");
                final String type = GetterUtil.getString(data, "ref_msg_type");
                final Long idMessage = GetterUtil.getLong(data, "id");

                JSONObject message = new JSONObject();
                try {
                    message.put("type_message", type);
                    message.put("id_message", idMessage);
                    message.put("contenu", joMessage);
                    messages.put(message);
                    // The id is added only after the message went into the array, so a row that
                    // fails to build adds to neither and the two lists keep matching positions.
                    ids.add(idMessage);
                } catch (JSONException e) {
                    Log_Dev.edi.w(LMBLoadNewEventsProcess.class, "process", "Impossible de créer le message : " + joMessage + " /// " + e.getMessage());
                }
            } catch (OutOfMemoryError e) {
                Log_Dev.edi.w(LMBLoadNewEventsProcess.class, "process", "OUT OF MEMORY, nbr de message : " + datas.size() + " /// " + e.getMessage());
                // Running out of memory stops the loop and returns the messages built so far; the
                // remaining rows are left out of this batch.
                break;
            }
        }


        datas.clear();
        return new Pair<>(messages, ids);
    }
}
