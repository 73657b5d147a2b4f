package fr.zalritia.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between JSON and the maps that the models and messages carry.
 */
public class JsonUtils {

    /**
     * The keys of the object with their values as they are; a JSON null gives null. A null object
     * gives an empty map.
     */
    public static HashMap<String, Object> jsonToMap(JSONObject json) {
        HashMap<String, Object> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    /**
     * Same as jsonToMap, with nested objects and arrays kept as their JSON text, as the table
     * columns hold them.
     */
    public static HashMap<String, Object> jsonToMapPourConnecteur(JSONObject json) {
        HashMap<String, Object> map = jsonToMap(json);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof JSONObject || entry.getValue() instanceof JSONArray) {
                entry.setValue(entry.getValue().toString());
            }
        }
        return map;
    }

    /**
     * The map as a JSON object; nested maps and collections become objects and arrays, null a
     * JSON null.
     */
    public static JSONObject mapToJSON(Map<?, ?> map) {
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            try {
                json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            } catch (JSONException ignored) {
            }
        }
        return json;
    }

    private static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            return mapToJSON((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object o : (Collection<?>) value) {
                array.put(toJsonValue(o));
            }
            return array;
        }
        return value;
    }

    public static List<Object> jsonArrayToList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Object value = array.opt(i);
                list.add(value == JSONObject.NULL ? null : value);
            }
        }
        return list;
    }
}
