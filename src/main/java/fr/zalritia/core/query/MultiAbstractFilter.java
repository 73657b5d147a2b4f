package fr.zalritia.core.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters grouped in parentheses and joined with OR (by default) or AND.
 */
public class MultiAbstractFilter extends AbstractFilter {
    private final List<AbstractFilter> filters = new ArrayList<>();
    private SearchEngine.SqliteSeparator separator = SearchEngine.SqliteSeparator.OR;

    public MultiAbstractFilter addFilter(AbstractFilter filter) {
        filters.add(filter);
        return this;
    }

    public void setSqliteSeparator(SearchEngine.SqliteSeparator separator) {
        this.separator = separator;
    }

    public boolean isEmpty() {
        return filters.isEmpty();
    }

    /** "(a OR b)"; "" when the group holds no filter. */
    @Override
    public String generateSqlitePart() {
        return SearchEngine.join(filters, separator);
    }
}
