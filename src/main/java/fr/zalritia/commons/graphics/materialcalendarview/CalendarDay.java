/*
 * An immutable day value made of a Calendar's year, zero-based month and day of month, with the
 * time dropped. Every factory goes through from(Calendar), so values given out of range are
 * normalised first. Comparisons, equality and the hash use only the three fields, which lets
 * instances serve as HashSet keys and list entries.
 */
package fr.zalritia.commons.graphics.materialcalendarview;

import java.util.Calendar;
import java.util.Date;

/** A day (year, month from 0, day of month), without the time. */
public final class CalendarDay {

    private final int year;
    private final int month;
    private final int day;

    private CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /** Out-of-range values roll over as Calendar does (month 12 is January of the next year). */
    public static CalendarDay from(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() resets the time fields and everything else, so the day starts at midnight and
        // nothing of the current time leaks into it.
        calendar.clear();
        calendar.set(year, month, day);
        return from(calendar);
    }

    public static CalendarDay from(Date date) {
        if (date == null) {
            // A null date gives a null day rather than an exception.
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return from(calendar);
    }

    public static CalendarDay from(Calendar calendar) {
        // Reads the three fields in the calendar's own time zone; the calendar itself is not
        // changed.
        return new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static CalendarDay today() {
        return from(new Date());
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /** The day at midnight. */
    public Date getDate() {
        return getCalendar().getTime();
    }

    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        // Builds a fresh calendar on each call, cleared so its time is midnight, so callers may
        // change it freely.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    public boolean isAfter(CalendarDay other) {
        return compare(other) > 0;
    }

    public boolean isBefore(CalendarDay other) {
        return compare(other) < 0;
    }

    /**
     * Orders by year, then month, then day. For example, any day in month 11 of one year comes
     * before month 0, day 1 of the next year, because the years are compared first.
     */
    private int compare(CalendarDay other) {
        if (year != other.year) {
            return Integer.compare(year, other.year);
        }
        if (month != other.month) {
            return Integer.compare(month, other.month);
        }
        return Integer.compare(day, other.day);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CalendarDay)) {
            return false;
        }
        CalendarDay other = (CalendarDay) o;
        return year == other.year && month == other.month && day == other.day;
    }

    @Override
    public int hashCode() {
        // Days within normal ranges (month below 12, day below 100) give distinct values. For
        // example, year 10, month 1, day 15 gives (1000 + 1) * 100 + 15 = 100115.
        return (year * 100 + month) * 100 + day;
    }

    @Override
    public String toString() {
        // Prints the month one-based, so month 0 is shown as 1.
        return "CalendarDay{" + year + "-" + (month + 1) + "-" + day + "}";
    }
}
