package fr.zalritia.core.display;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates shown to the user in the current language's format (LMBDateFormatters), from a Date or
 * from the request format stored in the tables (yyyy-MM-dd HH:mm:ss).
 */
public class LMBDateDisplay {

    /**
     * A date of the request format (with or without time); null when it does not parse.
     */
    public static Date StringToDate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String str = value.trim();
        SimpleDateFormat[] formats = {LMBDateFormatters.getFormatterForRequest(true), LMBDateFormatters.getFormatterForRequest(false), LMBDateFormatters.getSimpleDateRequestFormatter()};
        for (SimpleDateFormat format : formats) {
            try {
                return format.parse(str);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    public static String getDisplayableDate(Date date) {
        return getDisplayableDate(date, true);
    }

    /**
     * fullYear false gives a two-digit year.
     */
    public static String getDisplayableDate(Date date, boolean fullYear) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = LMBDateFormatters.getDateFormatter();
        if (!fullYear) {
            format = new SimpleDateFormat(format.toPattern().replace("yyyy", "yy"), java.util.Locale.FRANCE);
        }
        return format.format(date);
    }

    /** A date of the request format; the text itself when it does not parse. */
    public static String getDisplayableDate(String requestDate) {
        Date date = StringToDate(requestDate);
        return date == null ? (requestDate == null ? "" : requestDate) : getDisplayableDate(date);
    }

    /** A date of the request format shown with the given format; the text itself when it does not parse. */
    public static String getDisplayableDate(SimpleDateFormat formatter, String requestDate) {
        Date date = StringToDate(requestDate);
        return date == null ? (requestDate == null ? "" : requestDate) : formatter.format(date);
    }

    public static String getDisplayableTime(Date date) {
        return getDisplayableTime(date, false);
    }

    public static String getDisplayableTime(Date date, boolean withSeconds) {
        return date == null ? "" : LMBDateFormatters.getTimeFormatter(withSeconds).format(date);
    }

    /** The time of a date of the request format; the text itself when it does not parse. */
    public static String getDisplayableTime(String requestDate) {
        Date date = StringToDate(requestDate);
        return date == null ? (requestDate == null ? "" : requestDate) : getDisplayableTime(date);
    }

    public static String getDisplayableDateAndTime(Date date) {
        return getDisplayableDateAndTime(date, true);
    }

    public static String getDisplayableDateAndTime(Date date, boolean withSeconds) {
        return date == null ? "" : LMBDateFormatters.getDateAndTimeFormatter(withSeconds).format(date);
    }

    public static String getDisplayableDateAndTime(String requestDate) {
        Date date = StringToDate(requestDate);
        return date == null ? (requestDate == null ? "" : requestDate) : getDisplayableDateAndTime(date, false);
    }

    public static String getDisplayableDateAndTime(String requestDate, boolean withSeconds) {
        Date date = StringToDate(requestDate);
        return date == null ? (requestDate == null ? "" : requestDate) : getDisplayableDateAndTime(date, withSeconds);
    }

    /** A date of the request format shown as date and time to the minute. */
    public static String getDisplayableDateFormatted(String requestDate) {
        return getDisplayableDateAndTime(requestDate);
    }

    public static String getDateAsStr(Date date) {
        return getDateAsStr(date, true);
    }

    /** withTime adds the time to the minute. */
    public static String getDateAsStr(Date date, boolean withTime) {
        if (date == null) {
            return "";
        }
        return withTime ? LMBDateFormatters.getDateAndTimeFormatter(false).format(date) : getDisplayableDate(date);
    }
}
