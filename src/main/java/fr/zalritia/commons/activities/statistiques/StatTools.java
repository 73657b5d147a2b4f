package fr.zalritia.commons.activities.statistiques;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * What the statistics share: the kind of value (amount or count), how it is shown (one value per
 * interval, or a share per object), whether the seller may see it, and the period searched (day,
 * week, month, year) cut into its intervals.
 */
public class StatTools {

    public enum DataType {
        AMT, COUNT
    }

    public enum StatDisplayType {
        CHART, PIE
    }

    public enum StatDispo {
        OK, NO_PERMISSION
    }

    /** The period around the chosen date, cut by hour, day, day or month. */
    public enum SearchMode {
        JOUR(Calendar.HOUR_OF_DAY), SEMAINE(Calendar.DAY_OF_MONTH), MOIS(Calendar.DAY_OF_MONTH), ANNEE(Calendar.MONTH);

        final int stepField;

        SearchMode(int stepField) {
            this.stepField = stepField;
        }

        /** The bounds of the intervals: n intervals give n + 1 dates, the first one the start. */
        public List<Date> getDateSteps(Date date) {
            Calendar start = Calendar.getInstance();
            start.setTime(date);
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            Calendar end = (Calendar) start.clone();
            switch (this) {
                case JOUR:
                    end.add(Calendar.DAY_OF_MONTH, 1);
                    break;
                case SEMAINE:
                    start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
                    end = (Calendar) start.clone();
                    end.add(Calendar.DAY_OF_MONTH, 7);
                    break;
                case MOIS:
                    start.set(Calendar.DAY_OF_MONTH, 1);
                    end = (Calendar) start.clone();
                    end.add(Calendar.MONTH, 1);
                    break;
                default:
                    start.set(Calendar.DAY_OF_YEAR, 1);
                    end = (Calendar) start.clone();
                    end.add(Calendar.YEAR, 1);
                    break;
            }
            List<Date> steps = new ArrayList<>();
            Calendar step = (Calendar) start.clone();
            while (!step.after(end)) {
                steps.add(step.getTime());
                step.add(stepField, 1);
            }
            return steps;
        }
    }
}
