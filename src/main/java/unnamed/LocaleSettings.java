package unnamed;

import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The locale and time zone a location's forecast is shown in: "timeZone" (an id such as
 * "America/Chicago") and "locale" (such as "en_US") of the forecast feed. Missing values give the
 * device's.
 */
public class LocaleSettings {

    private final TimeZone timeZone;
    private final Locale locale;

    public LocaleSettings(JSONObject json) {
        String zone = json.optString("timeZone", "");
        timeZone = zone.length() > 0 ? TimeZone.getTimeZone(zone) : TimeZone.getDefault();

        String tag = json.optString("locale", "");
        if (tag.length() > 0) {
            String[] parts = tag.split("[_-]");
            locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        } else {
            locale = Locale.getDefault();
        }
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public Locale getLocale() {
        return locale;
    }
}
