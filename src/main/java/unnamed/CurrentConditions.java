package unnamed;

import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;

import org.json.JSONObject;

import java.util.TimeZone;

/**
 * The "current" object of a location's forecast feed:
 * {"temperature":72, "feelsLike":70, "condition":"Partly Cloudy", "icon":"partly_cloudy",
 * "humidity":65, "dewPoint":58, "windDirection":"NW", "windSpeed":10, "pressure":30.02,
 * "pressureTrend":"rising", "sunrise":"2026-12-16T07:05:00-08:00", "sunset":"...",
 * "updated":"2026-12-16T14:00:00-08:00"}. Temperatures read in degrees, wind in mph, pressure in
 * inches; with metric units ({@link UnitPreferences}) the getters answer °C, km/h and millibars.
 */
public class CurrentConditions {

    public enum PressureTrend {
        RISING, FALLING, STEADY
    }

    /** Degrees, or null when the feed has none. */
    public final Number temperature;
    /** When the conditions were observed. */
    public final WDTDate lastUpdated;
    /** The icon code, a key of plist/weather_graphics.plist. */
    public final String weatherCode;

    private final JSONObject json;
    private final WDTDate sunrise;
    private final WDTDate sunset;

    public CurrentConditions(JSONObject json, TimeZone timeZone) {
        this.json = json;
        temperature = number(json, "temperature");
        lastUpdated = WDTDate.parse(json.optString("updated", null), timeZone);
        weatherCode = json.optString("icon", "");
        sunrise = WDTDate.parse(json.optString("sunrise", null), timeZone);
        sunset = WDTDate.parse(json.optString("sunset", null), timeZone);
    }

    static Number number(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            return value != null ? Double.valueOf(value.toString()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A number without a needless ".0", or "" when missing. */
    static String text(JSONObject json, String key) {
        Number value = number(json, key);
        if (value == null) {
            return json.optString(key, "");
        }
        double d = value.doubleValue();
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(value);
    }

    /**
     * The value in the user's units: as the feed gives it, or with metric units
     * (value + offset) * factor, rounded to a whole number.
     */
    private static String inUnits(JSONObject json, String key, double offset, double factor) {
        Number value = number(json, key);
        return value == null || !UnitPreferences.isMetric() ? text(json, key)
                : String.valueOf(Math.round((value.doubleValue() + offset) * factor));
    }

    /** A temperature: °F, or °C with metric units. */
    static String temperature(JSONObject json, String key) {
        return inUnits(json, key, -32, 5 / 9.0);
    }

    /** A wind speed: mph, or km/h with metric units. */
    static String speed(JSONObject json, String key) {
        return inUnits(json, key, 0, 1.609344);
    }

    /** A temperature with the degree sign, or "" when missing. */
    static String degrees(JSONObject json, String key) {
        String value = temperature(json, key);
        return value.length() > 0 ? value + "°" : value;
    }

    public Number getTemperatureValue() {
        return temperature;
    }

    public String getTemperature() {
        return degrees(json, "temperature");
    }

    public String getFeelsLike() {
        return degrees(json, "feelsLike");
    }

    public String getDewPoint() {
        return degrees(json, "dewPoint");
    }

    public String getConditionText() {
        return json.optString("condition", "");
    }

    public String getHumidity() {
        return text(json, "humidity");
    }

    public String getWindDirection() {
        return json.optString("windDirection", "");
    }

    public String getWindSpeed() {
        return speed(json, "windSpeed") + (UnitPreferences.isMetric() ? " km/h" : " mph");
    }

    public String getPressure() {
        return inUnits(json, "pressure", 0, 33.8639) + (UnitPreferences.isMetric() ? " mb" : " in");
    }

    /** "rising" and "falling" (any case) give those trends; anything else is steady. */
    public PressureTrend getPressureTrend() {
        String trend = json.optString("pressureTrend", "");
        if ("rising".equalsIgnoreCase(trend)) {
            return PressureTrend.RISING;
        }
        if ("falling".equalsIgnoreCase(trend)) {
            return PressureTrend.FALLING;
        }
        return PressureTrend.STEADY;
    }

    /** Sunrise as hour:minutes with AM/PM in the location's time zone, or "". */
    public String getSunrise() {
        return new DateFormatter("h:mm a").format(sunrise);
    }

    public String getSunset() {
        return new DateFormatter("h:mm a").format(sunset);
    }
}
