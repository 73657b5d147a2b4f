/*
 * Gives static access to one private SharedPreferences file, opened on first use and cached.
 * getPref picks the typed getter from the class of the default value, so a key must be read with
 * the same Java type it was saved with. JSON objects and arrays are saved as their string form and
 * parsed back. init only drops the cached instance, so the next call reopens the file.
 */
package fr.zalritia.tpe.utils;

import android.content.Context;
import android.content.SharedPreferences;

import fr.zalritia.tpe.RCTpe;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Préférences des terminaux. La valeur est lue dans le type de la valeur par défaut.
 */
public class SharedPrefs {

    private static final String NAME = "rctpe_prefs";

    private static SharedPreferences prefs;

    public static void init() {
        prefs = null;
    }

    private static SharedPreferences get(Context context) {
        if (prefs == null) {
            // A null context falls back to RCTpe.getContext(). The context of the first call is
            // the one used to open the file.
            Context c = context != null ? context : RCTpe.getContext();
            prefs = c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static Object getPref(Context context, String key, Object defaultValue) {
        SharedPreferences p = get(context);
        // A missing key returns the default object itself.
        if (!p.contains(key)) return defaultValue;
        try {
            if (defaultValue instanceof Integer) return p.getInt(key, (Integer) defaultValue);
            if (defaultValue instanceof Long) return p.getLong(key, (Long) defaultValue);
            if (defaultValue instanceof Boolean) return p.getBoolean(key, (Boolean) defaultValue);
            if (defaultValue instanceof Float) return p.getFloat(key, (Float) defaultValue);
            if (defaultValue instanceof JSONObject) return new JSONObject(p.getString(key, "{}"));
            if (defaultValue instanceof JSONArray) return new JSONArray(p.getString(key, "[]"));
            return p.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void savePref(Context context, String key, Object value) {
        SharedPreferences.Editor editor = get(context).edit();
        // Null removes the key. Anything other than Integer, Long, Boolean or Float, JSON
        // included, is stored through toString.
        if (value == null) editor.remove(key);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else editor.putString(key, value.toString());
        editor.apply();
    }
}
