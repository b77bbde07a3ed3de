/*
 * Converts dates to and from one UTC text form and reads RSS feed dates into that form. Every call
 * builds a fresh SimpleDateFormat, since that class is not thread-safe and so cannot be shared as
 * a static.
 */
package com.garleno.skssf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one form the app stores dates in: "yyyy-MM-dd HH:mm:ss" in UTC, so that the string order
 * of stored dates is their time order.
 */
public final class DateUtil {

    private static final String STORED = "yyyy-MM-dd HH:mm:ss";
    /** RFC 822 dates as RSS 2.0 gives them, with and without the day of the week. */
    private static final String[] FEED = { "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm Z" };

    private DateUtil() {
    }

    private static SimpleDateFormat stored() {
        SimpleDateFormat format = new SimpleDateFormat(STORED, Locale.US);
        // Fixing UTC makes the text independent of the device zone; with a local zone, the same
        // instant would be stored differently after a zone change and string order would no longer
        // be time order.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The current time in the stored form. */
    public static String now() {
        return format(new Date());
    }

    public static String format(Date date) {
        return stored().format(date);
    }

    /** A stored date back as a Date, or null when s is not in the stored form. */
    public static Date parse(String s) {
        try {
            return stored().parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A feed's RFC 822 date in the stored form, or null when it can't be read. */
    public static String fromFeedDate(String s) {
        // Patterns are tried in order and the first that parses wins; a date with no weekday and
        // no seconds fails the first three patterns and matches the fourth.
        for (String pattern : FEED) {
            try {
                // The Z field carries the feed's offset, so the parsed instant is correct before
                // format rewrites it in UTC.
                return format(new SimpleDateFormat(pattern, Locale.US).parse(s.trim()));
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
