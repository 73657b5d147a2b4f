/*
 * Converts loosely typed values into the type a caller wants, with fixed fallbacks: -1 for getLong
 * and getInt, zero for getBigDecimal, getFloat and getDouble, false for getBoolean, "" for
 * getString, empty JSON, and null for dates. The key-based overloads first fetch the raw value
 * through get, which treats a missing key and JSON null alike. isNull catches both Java null and
 * JSONObject.NULL. Most numeric getters and the boolean fallback go through parse, which turns
 * numbers, booleans and number-like text into a BigDecimal, or null when nothing can be read. The
 * typed getter then narrows that BigDecimal or substitutes its default.
 */
package fr.zalritia.core.utils;

import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.LMBMetaModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a value of any kind (database row value, JSON value, text typed in a field) as the type
 * wanted, never throwing: a missing or unreadable value gives the default, -1 for ids and integers,
 * zero for amounts, "" for texts, an empty object or array for JSON.
 */
public class GetterUtil {

    private static Object get(JSONObject json, String key) {
        // has and isNull are checked first so that an absent key and an explicit JSON null both
        // come back as Java null.
        if (json == null || key == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        return json.opt(key);
    }

    private static Object get(Map<?, ?> map, String key) {
        return map == null ? null : map.get(key);
    }

    private static boolean isNull(Object value) {
        // org.json marks JSON null with the JSONObject.NULL sentinel, which is not Java null, so
        // both are tested.
        return value == null || value == JSONObject.NULL;
    }

    public static <T> T defaultIfNull(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

    /*
     *  Object
     */

    public static Object getObject(JSONObject json, String key) {
        return get(json, key);
    }

    public static Object getObject(Map<?, ?> map, String key) {
        return get(map, key);
    }

    /*
     *  String
     */

    public static String getString(Object value) {
        return getString(value, "");
    }

    public static String getString(Object value, String defaultValue) {
        if (isNull(value)) {
            return defaultValue;
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation. For example, BigDecimal 1E+3 gives "1000"
            // rather than "1E+3".
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public static String getString(JSONObject json, String key) {
        return getString(get(json, key));
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        return getString(get(json, key), defaultValue);
    }

    /** The element at the index, "" when out of the array. */
    public static String getString(Object[] array, int index) {
        // A null array or an index out of range gives "" instead of an exception.
        return array == null || index < 0 || index >= array.length ? "" : getString(array[index]);
    }

    public static String getString(Map<?, ?> map, String key) {
        return getString(get(map, key));
    }

    public static String getString(Map<?, ?> map, String key, String defaultValue) {
        return getString(get(map, key), defaultValue);
    }

    /** The value of a column of a model, "" without model. */
    public static String getString(LMBMetaModel model, String key) {
        return getString(model == null ? null : model.getData(key));
    }

    /*
     *  Numbers
     */

    private static BigDecimal parse(Object value) {
        if (isNull(value)) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // BigDecimal.valueOf throws on NaN and infinity, so these become null. It goes through
        // Double.toString, so 0.1 stays 0.1 rather than its binary expansion.
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return null;
            }
            return BigDecimal.valueOf(d);
        }
        if (value instanceof Number) {
            // Other Number kinds go through longValue, so any fraction they carry is dropped here.
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        // Spaces and no-break spaces used as thousands separators are removed, and a decimal comma
        // becomes a dot. For example, "1 234,50" becomes "1234.50". "1.234,50" becomes "1.234.50",
        // which fails to parse and gives null.
        String str = value.toString().trim().replace(" ", "").replace("\u00a0", "").replace(',', '.');
        if (str.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static BigDecimal getBigDecimal(Object value) {
        return getBigDecimal(value, BigDecimal.ZERO);
    }

    public static BigDecimal getBigDecimal(Object value, BigDecimal defaultValue) {
        BigDecimal bd = parse(value);
        return bd == null ? defaultValue : bd;
    }

    public static BigDecimal getBigDecimal(JSONObject json, String key) {
        return getBigDecimal(get(json, key));
    }

    public static BigDecimal getBigDecimal(JSONObject json, String key, BigDecimal defaultValue) {
        return getBigDecimal(get(json, key), defaultValue);
    }

    public static BigDecimal getBigDecimal(Map<?, ?> map, String key) {
        return getBigDecimal(get(map, key));
    }

    public static BigDecimal getBigDecimal(Map<?, ?> map, String key, BigDecimal defaultValue) {
        return getBigDecimal(get(map, key), defaultValue);
    }

    public static Long getLong(Object value) {
        return getLong(value, -1L);
    }

    public static Long getLong(Object value, long defaultValue) {
        // Integral boxes are returned directly without building a BigDecimal.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        BigDecimal bd = parse(value);
        if (bd == null) {
            return defaultValue;
        }
        try {
            // longValue drops the fraction toward zero. For example, "12,9" gives 12 and "-3.7"
            // gives -3.
            return bd.longValue();
        } catch (ArithmeticException e) {
            return defaultValue;
        }
    }

    public static Long getLong(JSONObject json, String key) {
        return getLong(get(json, key));
    }

    public static Long getLong(JSONObject json, String key, long defaultValue) {
        return getLong(get(json, key), defaultValue);
    }

    public static Long getLong(Map<?, ?> map, String key) {
        return getLong(get(map, key));
    }

    public static Long getLong(Map<?, ?> map, String key, long defaultValue) {
        return getLong(get(map, key), defaultValue);
    }

    /** The default (which may be null) when the key has no number. */
    public static Long getLong(Map<?, ?> map, String key, Long defaultValue) {
        // parse decides whether the key holds a number, so a missing key or unreadable text such
        // as "abc" returns defaultValue, which can be null, rather than -1.
        return parse(get(map, key)) == null ? defaultValue : getLong(get(map, key));
    }

    /** The value of a column of a model, -1 without model (as without value). */
    public static Long getLong(LMBMetaModel model, String key) {
        return getLong(model == null ? null : model.getData(key));
    }

    public static int getInt(Object value) {
        return getInt(value, -1);
    }

    public static int getInt(Object value, int defaultValue) {
        // A Long is not in this fast path; it goes through parse, and BigDecimal.intValue keeps
        // only the low 32 bits of a value beyond the int range and drops any fraction.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        BigDecimal bd = parse(value);
        return bd == null ? defaultValue : bd.intValue();
    }

    public static int getInt(JSONObject json, String key) {
        return getInt(get(json, key));
    }

    public static int getInt(JSONObject json, String key, int defaultValue) {
        return getInt(get(json, key), defaultValue);
    }

    public static int getInt(Map<?, ?> map, String key) {
        return getInt(get(map, key));
    }

    public static int getInt(Map<?, ?> map, String key, int defaultValue) {
        return getInt(get(map, key), defaultValue);
    }

    public static float getFloat(Object value) {
        return getFloat(value, 0f);
    }

    public static float getFloat(Object value, float defaultValue) {
        BigDecimal bd = parse(value);
        // floatValue can lose digits. For example, "123456789" comes back as 1.23456792E8.
        return bd == null ? defaultValue : bd.floatValue();
    }

    public static float getFloat(JSONObject json, String key) {
        return getFloat(get(json, key));
    }

    public static float getFloat(Map<?, ?> map, String key, float defaultValue) { return getFloat(get(map, key), defaultValue); }

    public static float getFloat(Map<?, ?> map, String key) {
        return getFloat(get(map, key));
    }

    public static double getDouble(Object value) {
        return getDouble(value, 0d);
    }

    public static double getDouble(Object value, double defaultValue) {
        BigDecimal bd = parse(value);
        return bd == null ? defaultValue : bd.doubleValue();
    }

    public static double getDouble(JSONObject json, String key, double defaultValue) {
        return getDouble(get(json, key), defaultValue);
    }

    public static double getDouble(Map<?, ?> map, String key, double defaultValue) {
        return getDouble(get(map, key), defaultValue);
    }

    /*
     *  Boolean
     */

    public static boolean getBoolean(Object value) {
        return getBoolean(value, false);
    }

    /**
     * true, 1 (any non-zero number), "true", "oui", "yes" are true; false, 0, "false", "non", "no"
     * are false; anything else gives the default.
     */
    public static boolean getBoolean(Object value, boolean defaultValue) {
        if (isNull(value)) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero number is true, fractions included. For example, 0.5 is true.
            return ((Number) value).doubleValue() != 0;
        }
        String str = value.toString().trim().toLowerCase();
        switch (str) {
            case "true":
            case "oui":
            case "yes":
                return true;
            case "false":
            case "non":
            case "no":
                return false;
            default:
                // Text that is not one of the words is read as a number. For example, "0,0" is
                // false, "2" is true, and "maybe" gives the default.
                BigDecimal bd = parse(str);
                return bd == null ? defaultValue : bd.signum() != 0;
        }
    }

    public static boolean getBoolean(JSONObject json, String key) {
        return getBoolean(get(json, key));
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        return getBoolean(get(json, key), defaultValue);
    }

    public static boolean getBoolean(Map<?, ?> map, String key) {
        return getBoolean(get(map, key));
    }

    public static boolean getBoolean(Map<?, ?> map, String key, boolean defaultValue) {
        return getBoolean(get(map, key), defaultValue);
    }

    /*
     *  JSON
     */

    /**
     * A JSONObject as is, a map copied, a text parsed; anything else gives an empty object.
     */
    public static JSONObject getJson(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            try {
                // new JSONObject(Map) copies the entries; any exception during the copy gives an
                // empty object instead.
                return new JSONObject((Map<?, ?>) value);
            } catch (Exception e) {
                return new JSONObject();
            }
        }
        if (!isNull(value)) {
            String str = value.toString().trim();
            // Only text starting with "{" is parsed. Malformed text, or any other value, falls
            // through to an empty object.
            if (str.startsWith("{")) {
                try {
                    return new JSONObject(str);
                } catch (Exception ignored) {
                }
            }
        }
        return new JSONObject();
    }

    public static JSONObject getJson(JSONObject json, String key) {
        return getJson(get(json, key));
    }

    /**
     * The default is used only when the key is missing or JSON null. A present value that is not
     * an object, such as a number, still gives an empty object.
     */
    public static JSONObject getJson(JSONObject json, String key, JSONObject defaultValue) { return isNull(get(json, key)) ? defaultValue : getJson(get(json, key)); }

    public static JSONObject getJson(Map<?, ?> map, String key) {
        return getJson(get(map, key));
    }

    /**
     * A JSONArray as is, a collection copied, a text parsed; anything else gives an empty array.
     */
    public static JSONArray getJsonArray(Object value) {
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof Collection) {
            // The collection's elements are copied into a new JSONArray.
            return new JSONArray((Collection<?>) value);
        }
        if (!isNull(value)) {
            String str = value.toString().trim();
            // Only text starting with "[" is parsed; a parse failure falls through to an empty
            // array.
            if (str.startsWith("[")) {
                try {
                    return new JSONArray(str);
                } catch (Exception ignored) {
                }
            }
        }
        return new JSONArray();
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        return getJsonArray(get(json, key));
    }

    public static JSONArray getJsonArray(Map<?, ?> map, String key) {
        return getJsonArray(get(map, key));
    }

    public static List<Long> arrayAsLongs(JSONArray array) {
        List<Long> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Long.MIN_VALUE serves as the marker for unreadable elements, so they are skipped
                // rather than added as -1. For example, [1, "2", "x", null] gives [1, 2]. An
                // element that really equals Long.MIN_VALUE is dropped too.
                long l = getLong(array.opt(i), Long.MIN_VALUE);
                if (l != Long.MIN_VALUE) {
                    list.add(l);
                }
            }
        }
        return list;
    }

    public static List<String> arrayAsString(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // JSON nulls are skipped; other elements, numbers included, are added as their
                // text.
                if (!array.isNull(i)) {
                    list.add(getString(array.opt(i)));
                }
            }
        }
        return list;
    }

    /*
     *  Date
     */

    /**
     * A Date as is, a number as milliseconds, a text in the request format (yyyy-MM-dd HH:mm:ss or
     * yyyy-MM-dd); null otherwise.
     */
    public static Date getDate(Object value) {
        if (isNull(value)) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            // A number is taken as milliseconds since the epoch.
            return new Date(((Number) value).longValue());
        }
        String str = value.toString().trim();
        if (str.isEmpty()) {
            return null;
        }
        try {
            // The date-and-time request format is tried first, then the date-only one. When both
            // fail to parse, the result is null.
            return LMBDateFormatters.getFormatterForRequest().parse(str);
        } catch (Exception e) {
            try {
                return LMBDateFormatters.getSimpleDateRequestFormatter().parse(str);
            } catch (Exception e2) {
                return null;
            }
        }
    }

    public static Date getDate(JSONObject json, String key) {
        return getDate(get(json, key));
    }

    public static Date getDate(Map<?, ?> map, String key) {
        return getDate(get(map, key));
    }
}
