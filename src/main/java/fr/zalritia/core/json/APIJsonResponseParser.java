package fr.zalritia.core.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the back office to a request for new messages: the messages ("datas") and, for each
 * of the three message queues, the id of the last message sent (last_id_message_1..3), to ask for
 * the following ones next time. An answer without datas or ids is rejected.
 */
public class APIJsonResponseParser {
    public static final String DATAS = "datas";
    public static final String LAST_ID_MESSAGE_1 = "last_id_message_1";
    public static final String LAST_ID_MESSAGE_2 = "last_id_message_2";
    public static final String LAST_ID_MESSAGE_3 = "last_id_message_3";

    private final List<JSONObject> datas = new ArrayList<>();
    private final Long lastIdMessage1;
    private final Long lastIdMessage2;
    private final Long lastIdMessage3;

    public APIJsonResponseParser(JSONObject response) throws JSONException {
        if (response == null) {
            throw new JSONException("Réponse vide");
        }
        Object raw = response.opt(DATAS);
        JSONArray array;
        if (raw instanceof JSONArray) {
            array = (JSONArray) raw;
        } else if (raw instanceof JSONObject) {
            array = ((JSONObject) raw).toJSONArray(((JSONObject) raw).names());
        } else if (raw == null || raw == JSONObject.NULL) {
            array = new JSONArray();
        } else {
            array = new JSONArray(raw.toString());
        }
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                datas.add(array.getJSONObject(i));
            }
        }
        lastIdMessage1 = response.getLong(LAST_ID_MESSAGE_1);
        lastIdMessage2 = response.getLong(LAST_ID_MESSAGE_2);
        lastIdMessage3 = response.getLong(LAST_ID_MESSAGE_3);
    }

    public List<JSONObject> getDatas() {
        return datas;
    }

    public Long getLast_id_message_1() {
        return lastIdMessage1;
    }

    public Long getLast_id_message_2() {
        return lastIdMessage2;
    }

    public Long getLast_id_message_3() {
        return lastIdMessage3;
    }
}
