package fr.zalritia.core.utils;

import java.util.Map;

/** Small helpers on maps. */
public final class MapUtils {
    private MapUtils() {
    }

    /** The value of the key as text, or the default when absent or null. */
    public static String getMapValue(Map<String, ?> map, String key, String defaultValue) {
        if (map == null) {
            return defaultValue;
        }
        Object value = map.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    /** The value of the key, or the default when absent or null. */
    public static Object getMapValue(Map<String, ?> map, String key, Object defaultValue) {
        if (map == null) {
            return defaultValue;
        }
        Object value = map.get(key);
        return value == null ? defaultValue : value;
    }

    /** Puts the value (as text for a map of texts) only when it is not null. */
    @SuppressWarnings("unchecked")
    public static <V> void putIfNotNull(Map<String, V> map, String key, Object value) {
        if (map == null || value == null || value == org.json.JSONObject.NULL) {
            return;
        }
        map.put(key, (V) String.valueOf(value));
    }
}
