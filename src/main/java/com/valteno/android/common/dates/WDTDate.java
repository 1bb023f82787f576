package com.valteno.android.common.dates;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A point in time together with the time zone it is shown in (the device's unless a feed gives
 * one). Intervals between dates are in milliseconds.
 */
public class WDTDate {

    public static final int MILLIS_PER_SECOND = 1000;
    /** One minute in the unit of {@link Interval#getValue()}. */
    public static final int TIME_UNIT = 60 * MILLIS_PER_SECOND;

    private final Calendar calendar;

    public WDTDate(long millis, TimeZone timeZone) {
        calendar = Calendar.getInstance(timeZone != null ? timeZone : TimeZone.getDefault(), Locale.US);
        calendar.setTimeInMillis(millis);
    }

    public static WDTDate now() {
        return new WDTDate(System.currentTimeMillis(), null);
    }

    /** A date before any other, so that everything is after it. */
    public static WDTDate distantPast() {
        return new WDTDate(0L, null);
    }

    /** A new date the amount of Calendar fields after date. */
    public static WDTDate add(WDTDate date, int field, int amount) {
        WDTDate result = new WDTDate(date.getMillis(), date.getTimeZone());
        result.add(field, amount);
        return result;
    }

    /**
     * Reads "yyyy-MM-dd'T'HH:mm:ssZ" (offset as +hh:mm, +hhmm or Z) or a plain "yyyy-MM-dd", which
     * is midnight in timeZone. Null or unreadable text gives null.
     */
    public static WDTDate parse(String text, TimeZone timeZone) {
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            SimpleDateFormat format;
            String value = text;
            if (value.length() == 10) {
                format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
            } else {
                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                if (value.endsWith("Z")) {
                    value = value.substring(0, value.length() - 1) + "+0000";
                } else if (value.charAt(value.length() - 3) == ':') {
                    value = value.substring(0, value.length() - 3) + value.substring(value.length() - 2);
                }
            }
            return new WDTDate(format.parse(value).getTime(), timeZone);
        } catch (ParseException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    public void add(int field, int amount) {
        calendar.add(field, amount);
    }

    public long getMillis() {
        return calendar.getTimeInMillis();
    }

    public TimeZone getTimeZone() {
        return calendar.getTimeZone();
    }

    public int get(int field) {
        return calendar.get(field);
    }

    /** The weekday in full, e.g. "Monday", in the date's own time zone. */
    public String getDayOfWeekName() {
        return new DateFormatter("EEEE").format(this);
    }

    public boolean isAfter(WDTDate other) {
        return getMillis() > other.getMillis();
    }

    /** This date minus other: positive when this date is later. */
    public Interval timeSince(WDTDate other) {
        return new Interval(getMillis() - other.getMillis());
    }

    /** This date minus now: negative for a past date. */
    public Interval intervalFromNow() {
        return new Interval(getMillis() - System.currentTimeMillis());
    }

    public Interval timeFromNow() {
        return intervalFromNow();
    }

    // The media viewer formats details.date.getDate().
    public java.util.Date getDate() {
        return calendar.getTime();
    }

    /** A signed length of time. */
    public static class Interval {

        private final long millis;

        public Interval(long millis) {
            this.millis = millis;
        }

        public long getValue() {
            return millis;
        }

        public long toMillis() {
            return millis;
        }
    }
}
