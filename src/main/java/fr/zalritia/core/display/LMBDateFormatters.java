/*
 * Builds date and time formatters for requests, logs, file names and display, either from fixed
 * patterns or from the DATE_FORMATTER setting stored through MappingManager. RoverCashLanguage
 * writes that setting when the language changes, so the two setting-driven getters follow the last
 * language chosen. Every SimpleDateFormat getter creates a new instance on each call, so callers
 * never share one mutable formatter. The two parse helpers differ only in what they return when
 * parsing fails.
 */
package fr.zalritia.core.display;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;

import java.time.format.DateTimeFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LMBDateFormatters {

    @Deprecated
    public static SimpleDateFormat getFormatterForRequest(){ return getFormatterForRequest(true); }
    /**
     * The no-argument request formatters include seconds by default.
     */
    public static DateTimeFormatter getDateTimeFormatterForRequest(){ return getDateTimeFormatterForRequest(true); }

    @Deprecated
    public static SimpleDateFormat getFormatterForRequest(boolean withSeconds){
        if(withSeconds){
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.FRANCE);
    }

    /**
     * DateTimeFormatter is immutable, so unlike the SimpleDateFormat getters its result can be
     * kept and shared; the patterns match the request SimpleDateFormat ones.
     */
    public static DateTimeFormatter getDateTimeFormatterForRequest(boolean withSeconds){
        if(withSeconds){
            return DateTimeFormatter.ofPattern ("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
        }
        return DateTimeFormatter.ofPattern ("yyyy-MM-dd HH:mm", Locale.FRANCE);
    }

    @Deprecated
    public static SimpleDateFormat getDateTimeFormatterForLog(){
        // Z writes the numeric offset of the formatter's time zone, which is the JVM default zone
        // because none is set here.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRANCE);
    }

    @Deprecated
    public static SimpleDateFormat getDateTimeFormatterForLogDisplay(){
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRANCE);
    }

    @Deprecated
    public static SimpleDateFormat getSimpleDateRequestFormatter(){
        return new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
    }

    @Deprecated
    public static SimpleDateFormat getFullDateForFileNameFormatter(){
        return new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.FRANCE);
    }

    @Deprecated
    public static SimpleDateFormat getSimpleDateForFileNameFormatter(){
        return new SimpleDateFormat("yyyy_MM_dd", Locale.FRANCE);
    }

    @Deprecated
    public static SimpleDateFormat getFullTimeFormatter(){
        return new SimpleDateFormat("HH:mm:ss", Locale.FRANCE);
    }

    @Deprecated
    public static SimpleDateFormat getFullTimeMillisFormatter(){
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.FRANCE);
    }

    @Deprecated
    public static SimpleDateFormat getTimeFormatter(){
        return getTimeFormatter(false);
    }

    public static SimpleDateFormat getTimeFormatter(boolean withSeconds){
        // The seconds field is added to the pattern only on request, giving "HH:mm:ss" or "HH:mm".
        return new SimpleDateFormat("HH:mm"+(withSeconds ? ":ss" : ""), Locale.FRANCE);
    }

    @Deprecated
    public static SimpleDateFormat getFrenchDateFormatter(){
        return new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
    }

    @Deprecated
    public static SimpleDateFormat getFrenchShortDateFormatter(){
        return new SimpleDateFormat("dd/MM/yy", Locale.FRANCE);
    }

    @Deprecated
    public static SimpleDateFormat getCheckDateFormatter(){
        // The pattern has no separators: a two-digit year, then month, day, hour and minute, ten
        // digits in all.
        return new SimpleDateFormat("yyMMddHHmm", Locale.FRANCE);
    }

    @Deprecated
    public static SimpleDateFormat getFrenchDateAndTimeFormatter(){
        return getFrenchDateAndTimeFormatter(true);
    }

    @Deprecated
    public static SimpleDateFormat getFrenchDateAndTimeFormatter(boolean withSeconds){
        if(withSeconds){
            return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE);
        }
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE);
    }

    @Deprecated
    public static SimpleDateFormat getUsDateFormatter(){
        return new SimpleDateFormat("MM-dd-yy", Locale.US);
    }

    @Deprecated
    public static SimpleDateFormat getUsDateAndTimeFormatter(boolean withSeconds){
        if(withSeconds){
            return new SimpleDateFormat("MM-dd-yy HH:mm:ss", Locale.US);
        }
        return new SimpleDateFormat("MM-dd-yy HH:mm", Locale.US);
    }

    @Deprecated
    public static SimpleDateFormat getUkDateFormatter(){
        return new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
    }

    @Deprecated
    public static SimpleDateFormat getUkDateAndTimeFormatter(boolean withSeconds){
        if(withSeconds){
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK);
    }

    @Deprecated
    public static SimpleDateFormat getDateAndTimeFormatter(){
        return getDateAndTimeFormatter(true);
    }

    @Deprecated
    public static SimpleDateFormat getDateAndTimeFormatter(boolean withSeconds){
        // String.matches needs the whole value to match, and these keys hold no regex
        // metacharacters, so it acts as an exact comparison; any other value, even one with extra
        // spaces, falls through to the year-first request layout.
        String dateFormatter = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.DATE_FORMATTER);
        if(dateFormatter.matches("french_formatter")){
            return getFrenchDateAndTimeFormatter(withSeconds);
        }else if(dateFormatter.matches("us_formatter")){
            return getUsDateAndTimeFormatter(withSeconds);
        }else if(dateFormatter.matches("uk_formatter")){
            return getUkDateAndTimeFormatter(withSeconds);
        }
        // The fallback keeps the caller's choice of seconds.
        return getFormatterForRequest(withSeconds);
    }

    @Deprecated
    public static SimpleDateFormat getDateFormatter() {
        String dateFormatter = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.DATE_FORMATTER);
        if(dateFormatter.matches("french_formatter")){
            return getFrenchDateFormatter();
        }else if(dateFormatter.matches("us_formatter")){
            return getUsDateFormatter();
        }else if(dateFormatter.matches("uk_formatter")){
            return getUkDateFormatter();
        }
        // This fallback is the request formatter with a time and seconds, so unrecognised settings
        // give a date followed by a time, not a bare date.
        return getFormatterForRequest();
    }

    @Deprecated
    public static Date getDate(SimpleDateFormat formatter, String value) {
        try {
            // SimpleDateFormat.parse starts at the first character and need not consume the whole
            // string, so text after a valid date is ignored.
            return formatter.parse(value);
        } catch (ParseException e) {
            // On failure the stack trace is printed and null is returned, so callers must check
            // the result.
            e.printStackTrace();
        }
        return null;
    }

    @Deprecated
    public static Date getDateNotNull(SimpleDateFormat formatter, String value) {
        try {
            return formatter.parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // On failure this returns the current time instead of null, so an unparsable value quietly
        // becomes now.
        return new Date();
    }

    public static SimpleDateFormat getDateAndTimeFormatterISO8601(){
        // Only this formatter sets a zone: the output ends in a literal 'Z', which is correct only
        // because the zone is forced to UTC. It also uses the default locale rather than a fixed
        // one.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(tz);
        return df;
    }

}
