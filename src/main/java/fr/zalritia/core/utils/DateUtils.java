/*
 * Date helpers built on java.util.Calendar in the device's default time zone: the date methods
 * copy a Date into a fresh Calendar, set or add fields and return a new Date, leaving the given
 * one unchanged. Bounds of days, months and years build on getDateAtFirstHourOfDay,
 * getDateAtLastHourOfDay and toDate. Static field getters give months from 1, while toDate and the
 * instance fields use months from 0. The Unit enum maps configured delay names to Calendar fields,
 * fixed lengths and plural resources; MyDate and TimeEstimator serve logs and progress displays.
 */
package fr.zalritia.core.utils;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.display.LMBDateFormatters;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Date arithmetic of the app: bounds of days, months and years, shifts and comparisons, on the
 * device's calendar.
 */
public class DateUtils {

    /**
     * A fresh Calendar per call, so callers share no state; a null date throws here.
     */
    private static Calendar calendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /** Today's date fields (month from 0, as date pickers take it) and the date itself. */
    public final Date date;
    public final int year;
    public final int month;
    public final int day;

    /**
     * Fields are read once here and keep the values of that instant.
     */
    private DateUtils(Date date) {
        this.date = date;
        Calendar cal = calendar(date);
        this.year = cal.get(Calendar.YEAR);
        this.month = cal.get(Calendar.MONTH);
        this.day = cal.get(Calendar.DAY_OF_MONTH);
    }

    /** Now, with its year, month (from 0) and day. */
    public static DateUtils getNow() {
        return new DateUtils(Calendar.getInstance().getTime());
    }

    /*
     *  Bounds
     */

    /** The day at 00:00:00.000. */
    public static Date getDateAtFirstHourOfDay(Date date) {
        Calendar cal = calendar(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Another name for getDateAtFirstHourOfDay; both give the same result.
     */
    public static Date resetHoursOfDate(Date date) {
        return getDateAtFirstHourOfDay(date);
    }

    /** The day at 23:59:59.999. */
    public static Date getDateAtLastHourOfDay(Date date) {
        // Only time fields are set, so the date part never moves.
        Calendar cal = calendar(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    /** The day at 23:59:59.000. */
    public static Date getDateAtLastSecondOfDay(Date date) {
        Calendar cal = calendar(getDateAtLastHourOfDay(date));
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** Today at the given hour and minute. */
    public static Date dateAt(int hour, int minute) {
        // Starts from now, so the result is today; Calendar is lenient, so hour 24 gives tomorrow
        // at 00:00.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** monthOfYear counts from 0, as in Calendar and the date pickers. */
    public static Date toDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes every field first, so the result is at 00:00:00.000 rather than at the
        // current time; a day past the month's end rolls into the next month.
        cal.clear();
        cal.set(year, monthOfYear, dayOfMonth);
        return cal.getTime();
    }

    public static Date getFirstDayOfMonth(Date date) {
        // Midnight first, then day 1, so the result is the 1st at 00:00:00.000.
        Calendar cal = calendar(getDateAtFirstHourOfDay(date));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /** month from 1 (January) to 12. */
    public static Date getFirstDayOfMonth(int year, int month) {
        // Converts to Calendar's month from 0: month 3 gives index 2, March.
        return toDate(year, month - 1, 1);
    }

    /** The last day of the month at 23:59:59.999; month from 1 to 12. */
    public static Date getLastDayOfMonth(int year, int month) {
        Calendar cal = calendar(getFirstDayOfMonth(year, month));
        // getActualMaximum gives 28, 29, 30 or 31 for that month of that year, so February follows
        // leap years.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return getDateAtLastHourOfDay(cal.getTime());
    }

    public static Date getFirstDayOfYear(Date date) {
        return getFirstDayOfYear(getYear(date));
    }

    public static Date getFirstDayOfYear(int year) {
        return toDate(year, Calendar.JANUARY, 1);
    }

    public static Date getLastDayOfYear(int year) {
        // December 31 is always the last day of the year, so no maximum lookup is needed.
        return getDateAtLastHourOfDay(toDate(year, Calendar.DECEMBER, 31));
    }

    public static boolean isLastDayOfMonth(Date date) {
        Calendar cal = calendar(date);
        // Compares with the real length of that month: February 28 counts only in a common year.
        return cal.get(Calendar.DAY_OF_MONTH) == cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static boolean isLastDayOfYear(Date date) {
        Calendar cal = calendar(date);
        // The maximum is 365 or 366, so leap years are handled.
        return cal.get(Calendar.DAY_OF_YEAR) == cal.getActualMaximum(Calendar.DAY_OF_YEAR);
    }

    /*
     *  Fields
     */

    public static int getDay(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    public static int getDayOfYear(Date date) {
        return calendar(date).get(Calendar.DAY_OF_YEAR);
    }

    /** From 1 (January) to 12. */
    public static int getMonth(Date date) {
        // Calendar.MONTH counts from 0, hence the + 1.
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    public static int getYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    public static int getCurrentMonth() {
        return getMonth(new Date());
    }

    public static int getCurrentYear() {
        return getYear(new Date());
    }

    /** Name of the month, month from 1 (January) to 12. */
    public static String getStringMonth(Context context, int month) {
        // Twelve resources in calendar order, read at index month - 1.
        int[] names = {R.string.month_janvier, R.string.month_fevrier, R.string.month_mars, R.string.month_avril,
                R.string.month_mai, R.string.month_juin, R.string.month_juillet, R.string.month_aout,
                R.string.month_septembre, R.string.month_octobre, R.string.month_novembre, R.string.month_decembre};
        // Out of range gives an empty string instead of an index error.
        if (month < 1 || month > 12) {
            return "";
        }
        return context.getString(names[month - 1]);
    }

    /*
     *  Shifts and differences
     */

    public static Date addSecondsToDate(Date date, int seconds) {
        Calendar cal = calendar(date);
        cal.add(Calendar.SECOND, seconds);
        return cal.getTime();
    }

    public static Date addDayToDate(Date date, int days) {
        Calendar cal = calendar(date);
        // Adding to DAY_OF_MONTH carries into month and year: the 31st of a 31-day month plus 1 is
        // the 1st of the next.
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    public static Date addMonthToDate(Date date, int months) {
        Calendar cal = calendar(date);
        // The day is kept when the target month has it and clamped otherwise: January 31 plus one
        // month gives the last day of February.
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    /** Now less value units. */
    public static Date getDateAgo(int value, Unit unit) {
        Calendar cal = Calendar.getInstance();
        // The value times the factor, negated: 2 weeks subtracts 14 from DAY_OF_MONTH; months and
        // years go back by calendar months and years, not by the fixed lengths.
        cal.add(unit.calendarField, -value * unit.factor);
        return cal.getTime();
    }

    /** Whole calendar days from the first date to the second (negative when it is before). */
    public static int daysBetweenDates(Date from, Date to) {
        // Both ends are moved to midnight, so the time of day does not count.
        long start = getDateAtFirstHourOfDay(from).getTime();
        long end = getDateAtFirstHourOfDay(to).getTime();
        // Rounded, not truncated: a day across a daylight-saving change lasts 23 or 25 hours, and
        // 23/24 rounds to 1.
        return (int) Math.round((end - start) / (double) TimeUnit.DAYS.toMillis(1));
    }

    /** Whole years from the second date to the first (an age: now, birth date). */
    public static int getDiffYears(Date last, Date first) {
        Calendar a = calendar(first);
        Calendar b = calendar(last);
        // Difference of years, less one when the month and day of last fall before those of first:
        // born on the 10th of a month and checked on the 9th of that month six years later gives
        // 5.
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH)
                || (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DAY_OF_MONTH) > b.get(Calendar.DAY_OF_MONTH))) {
            diff--;
        }
        return diff;
    }

    public static boolean isSameDay(Date date1, Date date2) {
        // Null on either side is never the same day.
        if (date1 == null || date2 == null) {
            return false;
        }
        // Year and day of year together fix the calendar day, whatever the time.
        return getYear(date1) == getYear(date2) && getDayOfYear(date1) == getDayOfYear(date2);
    }

    /** Same date to the second. */
    public static boolean isSameInstant(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            // Two nulls count as the same instant, one null does not.
            return date1 == date2;
        }
        // Integer division truncates to the second: 12:00:00.100 and 12:00:00.900 match,
        // 12:00:00.900 and 12:00:01.000 do not.
        return date1.getTime() / 1000 == date2.getTime() / 1000;
    }

    /** "ddMMyy" to "yyMMdd"; any other text is returned as it is. */
    public static String ddmmyyTOyymmdd(String date) {
        if (date == null || date.length() != 6) {
            return date;
        }
        // Swaps the first and last pairs and keeps the middle one: "AABBCC" gives "CCBBAA".
        return date.substring(4, 6) + date.substring(2, 4) + date.substring(0, 2);
    }

    /**
     * Unit of a delay set in the configuration ({"value":3,"unit":"days"}).
     */
    public enum Unit {
        seconds(Calendar.SECOND, 1, TimeUnit.SECONDS.toMillis(1), R.plurals.date_unit_seconds),
        minutes(Calendar.MINUTE, 1, TimeUnit.MINUTES.toMillis(1), R.plurals.date_unit_minutes),
        hours(Calendar.HOUR_OF_DAY, 1, TimeUnit.HOURS.toMillis(1), R.plurals.date_unit_hours),
        days(Calendar.DAY_OF_MONTH, 1, TimeUnit.DAYS.toMillis(1), R.plurals.date_unit_days),
        /**
         * weeks reuses the day field with a factor of 7.
         */
        weeks(Calendar.DAY_OF_MONTH, 7, TimeUnit.DAYS.toMillis(7), R.plurals.date_unit_weeks),
        /**
         * For convertToMs a month is a fixed 30 days and a year 365, while getDateAgo uses real
         * calendar months and years.
         */
        month(Calendar.MONTH, 1, TimeUnit.DAYS.toMillis(30), R.plurals.date_unit_month),
        year(Calendar.YEAR, 1, TimeUnit.DAYS.toMillis(365), R.plurals.date_unit_year);

        final int calendarField;
        final int factor;
        public final long millis;
        final int plural;

        Unit(int calendarField, int factor, long millis, int plural) {
            this.calendarField = calendarField;
            this.factor = factor;
            this.millis = millis;
            this.plural = plural;
        }

        /**
         * The unit of a name, singular or plural ("day", "days", "months"...); days when unknown.
         */
        public static Unit get(String name) {
            if (name != null) {
                // Case and surrounding spaces are ignored.
                String n = name.trim().toLowerCase();
                for (Unit unit : values()) {
                    String u = unit.name();
                    // Dropping a final "s" gives the singular of seconds, minutes, hours, days and
                    // weeks; month and year keep their names, and "months" or "years" match
                    // through singular + "s".
                    String singular = u.endsWith("s") ? u.substring(0, u.length() - 1) : u;
                    if (n.equals(u) || n.equals(singular) || n.equals(singular + "s")) {
                        return unit;
                    }
                }
            }
            // Null, blank or unknown names fall back to days, so the result is never null.
            return days;
        }

        public long convertToMs(int value) {
            // value is widened to long before the product, so it does not overflow int: 30 days
            // gives 2,592,000,000 ms.
            return value * millis;
        }

        public String getString(Context context, int value) {
            // value only chooses the plural form for the device's language; no format arguments
            // are passed.
            return context.getResources().getQuantityString(plural, value);
        }
    }

    /**
     * A date shown in the request format in logs.
     */
    public static class MyDate {
        public final Date date;
        /** Calendar fields of the date (month from 1 to 12); 0 when the date is null. */
        public final int year;
        public final int month;
        public final int day;

        /**
         * A null date gives zero fields and "null" from toString.
         */
        public MyDate(Date date) {
            this.date = date;
            if (date == null) {
                year = 0;
                month = 0;
                day = 0;
            } else {
                java.util.Calendar calendar = java.util.Calendar.getInstance();
                calendar.setTime(date);
                year = calendar.get(java.util.Calendar.YEAR);
                month = calendar.get(java.util.Calendar.MONTH) + 1;
                day = calendar.get(java.util.Calendar.DAY_OF_MONTH);
            }
        }

        @Override
        public String toString() {
            return date == null ? "null" : LMBDateFormatters.getFormatterForRequest().format(date);
        }
    }

    /**
     * Estimates the time left of a long task from the pace since start.
     */
    public static class TimeEstimator {
        private long start;
        private long remains;

        public void start() {
            start = System.currentTimeMillis();
            remains = 0;
        }

        /** done of total items are handled. */
        public void estimate(int done, int total) {
            long elapsed = System.currentTimeMillis() - start;
            // Extrapolates the pace so far: 30 s for 10 of 40 items gives 30 × 30 / 10 = 90 s;
            // nothing done, or more done than total, gives 0.
            remains = done <= 0 ? 0 : elapsed * Math.max(0, total - done) / done;
        }

        /** Milliseconds left, as of the last estimate. */
        public long remains() {
            return remains;
        }

        public static String toString(long millis) {
            // Hours are not wrapped at 24: 90,061,000 ms gives "25:01:01".
            long s = millis / 1000;
            return String.format(java.util.Locale.FRANCE, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
        }
    }
}
