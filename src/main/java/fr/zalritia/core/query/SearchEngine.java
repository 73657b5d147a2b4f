package fr.zalritia.core.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the WHERE clause of a search from its filters, all of which must hold (AND).
 */
public class SearchEngine {

    public enum SqliteSeparator {
        AND, OR
    }

    private final List<AbstractFilter> filters = new ArrayList<>();

    public SearchEngine addFilter(AbstractFilter filter) {
        filters.add(filter);
        return this;
    }

    /** The filters joined with AND, without the WHERE word; "" when there is none. */
    public String generateWhereClause() {
        return join(filters, SqliteSeparator.AND);
    }

    static String join(List<AbstractFilter> filters, SqliteSeparator separator) {
        StringBuilder sb = new StringBuilder();
        for (AbstractFilter filter : filters) {
            String part = filter.generateSqlitePart();
            if (part == null || part.trim().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(" ").append(separator.name()).append(" ");
            }
            sb.append(part);
        }
        return sb.length() == 0 ? "" : "(" + sb + ")";
    }
}
