package com.valteno.android.common.dates;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats a WDTDate with a SimpleDateFormat pattern. Without a time zone of its own, each date is
 * shown in the date's time zone.
 */
public class DateFormatter {

    private final String pattern;
    private final Locale locale;
    private final TimeZone timeZone;

    public DateFormatter(String pattern) {
        this(pattern, Locale.getDefault(), null);
    }

    public DateFormatter(String pattern, TimeZone timeZone) {
        this(pattern, Locale.getDefault(), timeZone);
    }

    public DateFormatter(String pattern, Locale locale) {
        this(pattern, locale, null);
    }

    private DateFormatter(String pattern, Locale locale, TimeZone timeZone) {
        this.pattern = pattern;
        this.locale = locale != null ? locale : Locale.getDefault();
        this.timeZone = timeZone;
    }

    /** A null date gives "". */
    public String format(WDTDate date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(timeZone != null ? timeZone : date.getTimeZone());
        return format.format(new java.util.Date(date.getMillis()));
    }
}
