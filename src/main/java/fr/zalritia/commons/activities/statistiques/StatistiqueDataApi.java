/*
 * Counts rows of the ventes table with SQL. count turns a COUNT query into one number. Each
 * statistic builds its range clause with generateVenteClause and calls count once per interval
 * (StatistiqueAffluence) or once per hour (StatistiqueAffluenceHoraire). Both pass DataType.COUNT
 * to StatistiqueDataDb, so the screen shows their values as plain numbers.
 */
package fr.zalritia.commons.activities.statistiques;

import fr.zalritia.commons.R;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Statistics of the shop's traffic (affluence): the number of validated sales of each interval of
 * the period, and the number of sales by hour of the day over the period.
 */
public abstract class StatistiqueDataApi extends StatistiqueDataDb {

    /**
     * Every query starts with this prefix so that count can find and alias the COUNT(*) in it. The
     * trailing space separates it from the clause appended after it.
     */
    protected static final String COUNT_VENTES = "SELECT COUNT(*) FROM ventes v ";

    public StatistiqueDataApi(StatTools.StatDisplayType displayType, int lib) {
        super(StatTools.DataType.COUNT, displayType, lib);
    }

    /**
     * The count column is renamed result so the first row can be read by that key, and no row
     * gives 0. The replace only matches the exact text SELECT COUNT(*), so sql must contain it as
     * written.
     */
    protected static float count(String sql, String... args) {
        List<java.util.HashMap<String, Object>> rows = QueryExecutor.rawSelect(sql.replace("SELECT COUNT(*)", "SELECT COUNT(*) AS result"), args);
        return rows.isEmpty() ? 0f : GetterUtil.getFloat(rows.get(0).get("result"));
    }

    public static class StatistiqueAffluence extends StatistiqueDataApi {

        public StatistiqueAffluence() {
            super(StatTools.StatDisplayType.CHART, R.string.stat_affluence);
        }

        @Override
        public List<StatResultDb> executeForDates(List<Date> dates) {
            List<StatResultDb> list = new ArrayList<>();
            // n + 1 bounds give n intervals. For the 25 hourly bounds of a day, i runs from 0 to
            // 23 and each count covers bounds i to i + 1. Its id is i so the screen can label it
            // with that start bound.
            for (int i = 0; i < dates.size() - 1; i++) {
                list.add(new StatResultDb(count(COUNT_VENTES + generateVenteClause("v", dates.get(i), dates.get(i + 1))), i));
            }
            return list;
        }
    }

    public static class StatistiqueAffluenceHoraire extends StatistiqueDataApi {

        public StatistiqueAffluenceHoraire() {
            super(StatTools.StatDisplayType.PIE, R.string.stat_affluence_horaire);
        }

        /** One result per hour of the day (its id), over the whole period. */
        @Override
        public List<StatResultDb> executeForDates(List<Date> dates) {
            List<StatResultDb> list = new ArrayList<>();
            // Only the first and last bounds are used, so the whole period is one range. dates
            // must hold at least one date, or get(0) throws.
            Date begin = dates.get(0);
            Date end = dates.get(dates.size() - 1);
            for (int heure = 0; heure < 24; heure++) {
                // strftime('%H') gives the validation hour as two-digit text. It is cast to an
                // integer so it compares with heure, which is bound as a string parameter.
                String clause = generateVenteClause("v", begin, end) + " AND CAST(strftime('%H', v.date_validation) AS INTEGER) = ?";
                list.add(new StatResultDb(count(COUNT_VENTES + clause, String.valueOf(heure)), heure));
            }
            return list;
        }
    }

}
