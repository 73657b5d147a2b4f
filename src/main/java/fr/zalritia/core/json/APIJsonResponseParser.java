package fr.zalritia.core.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a message pull of the back office: the messages under "datas", and the three last
 * message ids to send with the next pull.
 */
public class APIJsonResponseParser {

    private final List<JSONObject> datas = new ArrayList<>();
    private final Long last_id_message_1;
    private final Long last_id_message_2;
    private final Long last_id_message_3;

    /**
     * A null response or one without a "datas" array throws JSONException. A missing last id
     * reads as 0.
     */
    public APIJsonResponseParser(JSONObject response) throws JSONException {
        if (response == null) {
            throw new JSONException("Réponse vide");
        }
        JSONArray array = response.getJSONArray("datas");
        for (int i = 0; i < array.length(); i++) {
            datas.add(array.getJSONObject(i));
        }
        last_id_message_1 = response.optLong("last_id_message_1", 0);
        last_id_message_2 = response.optLong("last_id_message_2", 0);
        last_id_message_3 = response.optLong("last_id_message_3", 0);
    }

    public List<JSONObject> getDatas() {
        return datas;
    }

    public Long getLast_id_message_1() {
        return last_id_message_1;
    }

    public Long getLast_id_message_2() {
        return last_id_message_2;
    }

    public Long getLast_id_message_3() {
        return last_id_message_3;
    }
}
