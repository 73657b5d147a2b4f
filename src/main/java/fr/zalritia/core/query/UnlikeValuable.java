package fr.zalritia.core.query;

/**
 * The column differs from the value; a NULL column differs too.
 */
public class UnlikeValuable extends Valuable {
    public UnlikeValuable(Object value) {
        super(value);
    }

    @Override
    public String generateSqlitePart() {
        return value == null ? " IS NOT NULL" : " IS NOT " + sqlValue();
    }
}
