package fr.zalritia.core.model.extras;

/**
 * Rows of a side table deleted with their model: DELETE FROM table WHERE keyName = keyValue.
 */
public class LMBExtraDelete {
    public final String table;
    public final String keyName;
    public final Object keyValue;

    public LMBExtraDelete(String table, String keyName, Object keyValue) {
        this.table = table;
        this.keyName = keyName;
        this.keyValue = keyValue;
    }

    public String getWhereClause() {
        return keyName + " = " + (keyValue instanceof String ? android.database.DatabaseUtils.sqlEscapeString((String) keyValue) : String.valueOf(keyValue));
    }
}
