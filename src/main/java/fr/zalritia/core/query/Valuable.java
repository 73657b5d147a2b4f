package fr.zalritia.core.query;

import android.database.DatabaseUtils;

/**
 * How a column is compared with a value in a ColumnFilter (equal, different, like...).
 */
public abstract class Valuable {
    protected final Object value;

    protected Valuable(Object value) {
        this.value = value;
    }

    /** The comparison written after the column, e.g. " = 'x'". */
    public abstract String generateSqlitePart();

    /** Numbers as they are, anything else quoted. */
    protected String sqlValue() {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        return DatabaseUtils.sqlEscapeString(value.toString());
    }
}
