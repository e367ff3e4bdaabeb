/*
 * Tries a fixed list of date patterns in order and returns the first one that parses the trimmed
 * text.
 */
package com.dalvitix.dev3.englishaudiobible;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates that podcast feeds give: RFC 822 (RSS pubDate) and ISO 8601 (Atom). */
public final class DateParser {
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date text gives, or null when it is in none of the formats. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String format : FORMATS) {
            // Each pattern gets a new, non-lenient formatter. Locale.US makes English day and
            // month names such as "Mon" and "Jan" parse whatever the device language.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            try {
                // DateFormat.parse needs only the start of the text to match, so text after a full
                // match is ignored. Order therefore matters: the first pattern that matches wins.
                return parser.parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
