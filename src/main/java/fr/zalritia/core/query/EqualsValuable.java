/*
 * Writes an equality test against the value's escaped text, or IS NULL when the value is null.
 */
package fr.zalritia.core.query;

/**
 * The column's text equals the value.
 */
public class EqualsValuable extends Valuable {
    public EqualsValuable(String value) {
        super(value);
    }

    @Override
    public String generateSqlitePart() {
        return value == null ? " IS NULL" : " = " + android.database.DatabaseUtils.sqlEscapeString(value.toString());
    }
}
