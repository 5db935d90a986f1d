/*
 * Parses and formats UTC time stamps in a few fixed patterns. Every call builds its own
 * SimpleDateFormat with UTC, the root locale and strict parsing, so no formatter state is shared
 * between threads.
 */
package org.brarimex.foundation3.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats and parses UTC time stamps. The parse methods return null for text they cannot read.
 * <ul>
 * <li>parse: "2024-03-01T12:30:00Z"</li>
 * <li>parseNoSeparators / valueOfNoSeparators: "20240301T123000Z"</li>
 * <li>parseNoTimezone: "2024-03-01T12:30:00" or "20240301T123000", read as UTC</li>
 * </ul>
 */
public final class UTC {
    private static final String WITH_SEPARATORS = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String NO_SEPARATORS = "yyyyMMdd'T'HHmmss'Z'";
    /**
     * These are tried in order and the first pattern that parses wins.
     */
    private static final String[] NO_TIMEZONE = {"yyyy-MM-dd'T'HH:mm:ss", "yyyyMMdd'T'HHmmss"};

    private UTC() {
    }

    public static Date parse(String s) {
        return parse(s, WITH_SEPARATORS);
    }

    public static Date parseNoSeparators(String s) {
        return parse(s, NO_SEPARATORS);
    }

    public static Date parseNoTimezone(String s) {
        for (String pattern : NO_TIMEZONE) {
            // For example, "20240301T123000" fails the first pattern where it expects "-" and is
            // then read by the second.
            Date result = parse(s, pattern);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public static String valueOfNoSeparators(Date date) {
        return date == null ? null : format(NO_SEPARATORS).format(date);
    }

    private static Date parse(String s, String pattern) {
        if (s == null) {
            return null;
        }
        try {
            // Only leading and trailing spaces are trimmed. DateFormat.parse(String) ignores text
            // left over after a full match.
            return format(pattern).parse(s.trim());
        } catch (ParseException ex) {
            return null;
        }
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat result = new SimpleDateFormat(pattern, java.util.Locale.ROOT);
        result.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing makes out-of-range fields such as month 13 fail and give null instead of
        // rolling over.
        result.setLenient(false);
        return result;
    }
}
