package unnamed;

import com.valteno.android.common.dates.WDTDate;

import org.json.JSONObject;

import java.util.TimeZone;

/**
 * One hour of a day in the forecast feed: {"time":"2026-12-16T15:00:00-08:00", "temperature":61,
 * "condition":"Sunny", "icon":"clear_day", "humidity":40, "skyCover":10, "windDirection":315,
 * "windSpeed":5, "pop":20}. The wind direction is in degrees, the others as in CurrentConditions
 * (metric with metric units).
 */
public class HourlyPeriod {

    private final JSONObject json;
    private final WDTDate time;

    public HourlyPeriod(JSONObject json, TimeZone timeZone) {
        this.json = json;
        time = WDTDate.parse(json.optString("time", null), timeZone);
    }

    public WDTDate getTime() {
        return time;
    }

    public String getTemperature() {
        return CurrentConditions.temperature(json, "temperature");
    }

    public String getCondition() {
        return json.optString("condition", "");
    }

    public String getIconName() {
        return json.optString("icon", "");
    }

    public String getHumidity() {
        return CurrentConditions.text(json, "humidity");
    }

    public String getSkyCover() {
        return CurrentConditions.text(json, "skyCover");
    }

    /** Degrees the wind comes from; 0 when missing. */
    public Number getWindDirection() {
        Number value = CurrentConditions.number(json, "windDirection");
        return value != null ? value : Integer.valueOf(0);
    }

    public String getWindSpeed() {
        return CurrentConditions.speed(json, "windSpeed");
    }

    /** Chance of precipitation in percent, or null. */
    public Number getPrecipitationChance() {
        return CurrentConditions.number(json, "pop");
    }
}
