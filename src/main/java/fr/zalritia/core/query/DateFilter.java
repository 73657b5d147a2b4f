package fr.zalritia.core.query;

import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.utils.DateUtils;

import java.util.Date;

/**
 * A date column between two dates (either may be null). wholeDays stretches them to the start of
 * the first day and the end of the last.
 */
public class DateFilter extends AbstractFilter {
    private final String table;
    private final String column;
    private final Date from;
    private final Date to;

    public DateFilter(String table, String column, Date from, Date to) {
        this(table, column, from, to, false);
    }

    public DateFilter(String table, String column, Date from, Date to, boolean wholeDays) {
        this.table = table;
        this.column = column;
        this.from = from != null && wholeDays ? DateUtils.getDateAtFirstHourOfDay(from) : from;
        this.to = to != null && wholeDays ? DateUtils.getDateAtLastSecondOfDay(to) : to;
    }

    @Override
    public String generateSqlitePart() {
        return generateSqlitePart(false);
    }

    /**
     * withDatetime compares through SQLite's datetime(), for columns whose text is not in the
     * request format. "1 = 1" when neither date is set.
     */
    public String generateSqlitePart(boolean withDatetime) {
        String col = (table == null || table.isEmpty() ? "" : table + ".") + column;
        if (withDatetime) {
            col = "datetime(" + col + ")";
        }
        StringBuilder sb = new StringBuilder();
        if (from != null) {
            sb.append(col).append(" >= ").append(value(from, withDatetime));
        }
        if (to != null) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(col).append(" <= ").append(value(to, withDatetime));
        }
        return sb.length() == 0 ? "1 = 1" : "(" + sb + ")";
    }

    private static String value(Date date, boolean withDatetime) {
        String str = "'" + LMBDateFormatters.getFormatterForRequest().format(date) + "'";
        return withDatetime ? "datetime(" + str + ")" : str;
    }
}
