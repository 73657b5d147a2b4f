package fr.zalritia.commons.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pieces of the search queries: aliased columns and joins. */
public class SearchUtils {

    public static class Articles {
        /** The reference columns of an article. */
        public static final List<String> refCols = Arrays.asList("reference1", "reference2", "ref_erp", "code_barre1");
    }

    /** Each column prefixed by the table's alias ("a.lib"). */
    public static List<String> giveAlias(String alias, List<String> columns) {
        List<String> result = new ArrayList<>();
        for (String column : columns) {
            result.add(alias + "." + column);
        }
        return result;
    }

    /**
     * Adds to a query (before its WHERE) the join of table, as newAlias, on its column equal to
     * alias.column; a LEFT join when left.
     */
    public static String addJoin(String sql, String table, String alias, String column, String newAlias, boolean left) {
        String join = (left ? " LEFT JOIN " : " INNER JOIN ") + table + " " + newAlias + " ON " + newAlias + "." + column + " = " + alias + "." + column + " ";
        int where = sql.toUpperCase().lastIndexOf(" WHERE ");
        if (where < 0) {
            return sql + join;
        }
        return sql.substring(0, where) + join + sql.substring(where);
    }
}
