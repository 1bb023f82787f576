package unnamed;

import java.util.Calendar;
import java.util.Locale;

/**
 * Time spans in milliseconds, and a time format.
 */
public final class TimingConstants {

    public static final int SECOND = 1000;
    /** The unit of the app's refresh periods: a minute. */
    public static final int TIME_UNIT = 60 * SECOND;
    /** How often a location's data is refreshed while it is on screen. */
    public static final int REFRESH_INTERVAL = 5 * TIME_UNIT;
    /** How often the locations of a list are polled for new data. */
    public static final int POLL_INTERVAL = 5 * TIME_UNIT;

    private TimingConstants() {
    }

    /**
     * Formats the time with strftime fields: %H, %I, %l (hour 1-12, space padded), %M, %S, %p,
     * %d, %m, %Y, %y and %%. Other characters are kept.
     */
    public static String format(Calendar calendar, String pattern) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 == pattern.length()) {
                out.append(c);
                continue;
            }
            char field = pattern.charAt(++i);
            int hour12 = calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR);
            switch (field) {
                case 'H': out.append(String.format(Locale.US, "%02d", calendar.get(Calendar.HOUR_OF_DAY))); break;
                case 'I': out.append(String.format(Locale.US, "%02d", hour12)); break;
                case 'l': out.append(String.format(Locale.US, "%2d", hour12)); break;
                case 'M': out.append(String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE))); break;
                case 'S': out.append(String.format(Locale.US, "%02d", calendar.get(Calendar.SECOND))); break;
                case 'p': out.append(calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM"); break;
                case 'd': out.append(String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH))); break;
                case 'm': out.append(String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1)); break;
                case 'Y': out.append(calendar.get(Calendar.YEAR)); break;
                case 'y': out.append(String.format(Locale.US, "%02d", calendar.get(Calendar.YEAR) % 100)); break;
                case '%': out.append('%'); break;
                default: out.append('%').append(field); break;
            }
        }
        return out.toString();
    }
}
