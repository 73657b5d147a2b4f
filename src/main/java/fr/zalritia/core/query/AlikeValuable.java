package fr.zalritia.core.query;

import android.database.DatabaseUtils;

/**
 * The column contains the text (LIKE '%text%', case insensitive for ASCII).
 */
public class AlikeValuable extends Valuable {
    public AlikeValuable(String value) {
        super(value);
    }

    @Override
    public String generateSqlitePart() {
        return " LIKE " + DatabaseUtils.sqlEscapeString("%" + (value == null ? "" : value) + "%");
    }
}
