/*
 * Formats and parses dates with a fixed set of patterns, each flagged as UTC or as the device's
 * default time zone, always with US locale so month and weekday names are English. Every call
 * builds its own SimpleDateFormat, so no formatter state is shared between calls. Parse failures
 * yield the current time instead of an error.
 */
package com.prisavia.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateFormatUtils {

    public static String formatDate(final Date date, final DateFormatPattern datePattern) {
        // A null date gives a null string rather than an exception.
        String formattedDate = null;
        if (null != date) {
            final DateFormat formatter = new SimpleDateFormat(datePattern.getFormat(), Locale.US);
            if (datePattern.isUtc())
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            formattedDate = formatter.format(date);
        }
        return formattedDate;
    }

    public static Date parseDate(final String dateString, final DateFormatPattern datePattern) {
        // Initialised to now so a ParseException returns the current time; callers cannot tell
        // that apart from a real parse.
        Date date = new Date();
        final DateFormat formatter = new SimpleDateFormat(datePattern.getFormat(), Locale.US);
        if (datePattern.isUtc())
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            date = formatter.parse(dateString);
        } catch (ParseException e) {
            // Default to current date if we could not parse the date string.
            return date;
        }
        return date;
    }

    /**
     * Same pattern and zone as FORMAT_UTC_POSITION_REPORT, fixed here rather than passed in.
     */
    public static Date parseUtcPositionReport(final String dateString) {
        Date date = new Date();
        final DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        try {
            // Position report times are parsed as UTC.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = formatter.parse(dateString);
        } catch (ParseException e) {
            // Default to current date if we could not parse the date string.
            return date;
        }
        return date;
    }

    public enum DateFormatPattern {
        FORMAT_UTC_DATE_TIME("yyyy-MM-dd HH:mm:ss'Z'", true),
        FORMAT_UTC_DATE("yyyy-MM-dd'Z'", true),
        FORMAT_UTC_TIME("HH:mm:ss'Z'", true),
        FORMAT_UTC_TIME_WITHOUT_SECONDS("HH:mm'Z'", true),
        FORMAT_UTC_DAY_OF_WEEK("EEEE", true),
        FORMAT_UTC_XML_C_DATE_TIME("yyyyMMddHHmmss", true),
        FORMAT_UTC_POSITION_REPORT("yyyy/MM/dd HH:mm", true),
        /**
         * Day, hour and minute, a literal Z, then the English month abbreviation and a two-digit
         * year.
         */
        FORMAT_UTC_DATE_TIME_GROUP("ddHHmm'Z'MMMyy", true),
        FORMAT_UTC_DAY_HOUR_MINUTE("dd HH:mm", true),
        FORMAT_UTC_MONTH_DAY_HOUR_MINUTE("MM-dd HH:mm", true),
        /**
         * Quoted text such as 'Z' and 'UTC' is printed literally and is only a label; the zone
         * comes from the flag.
         */
        FORMAT_UTC_ACKNOWLEDGEMENT_DATE("yyyy-MM-dd HH:mm:ss 'UTC'", true),
        FORMAT_UTC_TRANSMISSION_DATE("yyyy/MM/dd HH:mm", true),
        FORMAT_UTC_DATE_TIME_FOR_FILENAME("yyyy-MM-dd HH-mm-ss", true),
        FORMAT_LOCAL_DATE_TIME("yyyy-MM-dd HH:mm:ss", false),
        FORMAT_LOCAL_DATE_TIME_WITHOUT_SECONDS("yyyy-MM-dd HH:mm", false),
        FORMAT_LOCAL_DATE("yyyy-MM-dd", false),
        FORMAT_LOCAL_TIME("HH:mm:ss", false),
        FORMAT_LOCAL_TIME_WITHOUT_SECONDS("HH:mm", false),
        FORMAT_LOCAL_DAY_OF_WEEK("EEEE", false);

        private final String format;
        private final boolean utc;

        DateFormatPattern(final String p_format, final boolean p_utc) {
            format = p_format;
            utc = p_utc;
        }

        /**
         * Package-private, so only code in this package reads the pattern and the zone flag.
         */
        boolean isUtc() {
            return utc;
        }

        String getFormat() {
            return format;
        }
    }
}
