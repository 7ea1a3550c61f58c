package com.mivorio.dev102374.app327326;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates of podcast feeds (RSS 2.0 pubDate, RFC 822, with or without the day name). RFC 822's two-digit
 * years ("yy") fall within 80 years before and 20 after today; four-digit years stay as they are.
 */
public final class DateParser {
    private static final String[] FORMATS = {
            "EEE, d MMM yy HH:mm:ss Z", "d MMM yy HH:mm:ss Z", "EEE, d MMM yy HH:mm Z", "EEE, d MMM yy HH:mm:ss zzz", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /** @return the date, or null when the text is null or in none of the known formats */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String format : FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
