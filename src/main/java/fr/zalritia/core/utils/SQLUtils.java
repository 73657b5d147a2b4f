/*
 * Builds text fragments for SQL IN clauses. Every format overload turns its input into a list and
 * ends in format(Collection), which writes numbers as they are, booleans as 1 or 0 and everything
 * else quoted through DatabaseUtils.sqlEscapeString.
 */
package fr.zalritia.core.utils;

import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

/**
 * Builds the SQL fragments of the requests: value lists for IN clauses and quoted texts.
 */
public class SQLUtils {

    public static String sqlEscapeString(String value) {
        // Null becomes the empty string, so the result is a quoted empty text.
        return DatabaseUtils.sqlEscapeString(value == null ? "" : value);
    }

    /**
     * "(a,b,c)": numbers and booleans as they are, anything else quoted. An empty list gives "()".
     */
    public static String format(Collection<?> values) {
        StringBuilder sb = new StringBuilder("(");
        if (values != null) {
            boolean first = true;
            for (Object value : values) {
                if (!first) {
                    sb.append(",");
                }
                first = false;
                if (value instanceof Number) {
                    sb.append(value);
                } else if (value instanceof Boolean) {
                    // Example: [3, true, "a'b"] gives "(3,1,'a''b')".
                    sb.append(((Boolean) value) ? 1 : 0);
                } else {
                    // A null value goes through String.valueOf, so it is written as the quoted
                    // text 'null', not SQL NULL.
                    sb.append(sqlEscapeString(String.valueOf(value)));
                }
            }
        }
        return sb.append(")").toString();
    }

    public static String format(JSONArray values) {
        List<Object> list = new ArrayList<>();
        if (values != null) {
            for (int i = 0; i < values.length(); i++) {
                // opt keeps JSONObject.NULL, which is quoted as its text like any other object.
                list.add(values.opt(i));
            }
        }
        return format(list);
    }

    public static String format(Object[] values) {
        return format(values == null ? null : Arrays.asList(values));
    }

    /**
     * "('a','b')": every value quoted as a text.
     */
    public static String formatString(Collection<?> values) {
        List<String> list = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                // Turning each value to text first makes numbers quoted too: [1, 2] gives
                // "('1','2')".
                list.add(String.valueOf(value));
            }
        }
        return format(list);
    }
}
