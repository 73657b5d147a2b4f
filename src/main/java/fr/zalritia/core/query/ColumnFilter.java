package fr.zalritia.core.query;

/**
 * A column of a table compared with a value: "table.column = 'x'", "table.column LIKE '%x%'"...
 */
public class ColumnFilter extends AbstractFilter {
    private final String table;
    private final String column;
    private final Valuable valuable;

    public ColumnFilter(String table, String column, Valuable valuable) {
        this.table = table;
        this.column = column;
        this.valuable = valuable;
    }

    @Override
    public String generateSqlitePart() {
        return (table == null || table.isEmpty() ? "" : table + ".") + column + valuable.generateSqlitePart();
    }
}
