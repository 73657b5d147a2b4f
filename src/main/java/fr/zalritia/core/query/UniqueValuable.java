package fr.zalritia.core.query;

/**
 * The column equals the value (IS NULL for null).
 */
public class UniqueValuable extends Valuable {
    public UniqueValuable(Object value) {
        super(value);
    }

    @Override
    public String generateSqlitePart() {
        return value == null ? " IS NULL" : " = " + sqlValue();
    }
}
