/*
 * Wraps one day of the forecast feed. The constructor parses the date and the hourly periods once,
 * in the given time zone. Name, icon, temperatures and precipitation chance are read again from
 * the kept JSON on each call.
 */
package unnamed;

import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * One day of the forecast feed: {"date":"2026-12-16", "name":"Wednesday", "icon":"rain",
 * "maxTemp":75, "minTemp":55, "pop":40, "hours":[HourlyPeriod ...]}.
 */
public class DayForecast {

    private final JSONObject json;
    private final WDTDate date;
    private final List<HourlyPeriod> hourlyPeriods = new ArrayList<>();

    public DayForecast(JSONObject json, TimeZone timeZone) {
        this.json = json;
        date = WDTDate.parse(json.optString("date", null), timeZone);
        JSONArray hours = json.optJSONArray("hours");
        if (hours != null) {
            for (int i = 0; i < hours.length(); i++) {
                JSONObject hour = hours.optJSONObject(i);
                // Entries of "hours" that are not objects are skipped, so the list can be shorter
                // than the array; a missing array leaves it empty.
                if (hour != null) {
                    hourlyPeriods.add(new HourlyPeriod(hour, timeZone));
                }
            }
        }
    }

    public WDTDate getDate() {
        return date;
    }

    public String getName() {
        return json.optString("name", "");
    }

    /** The weekday's short name, e.g. "Wed". */
    public String getDayOfWeek() {
        // Makes a new formatter on each call and formats the date parsed in the constructor.
        return new DateFormatter("EEE").format(date);
    }

    public String getIconName() {
        return json.optString("icon", "");
    }

    public String getMaxTemp() {
        return CurrentConditions.degrees(json, "maxTemp");
    }

    public String getMinTemp() {
        return CurrentConditions.degrees(json, "minTemp");
    }

    /** Chance of precipitation in percent, or null. */
    public Number getPrecipitationChance() {
        return CurrentConditions.number(json, "pop");
    }

    public List<HourlyPeriod> getHourlyPeriods() {
        // The list itself is returned, so any change a caller makes shows in this forecast.
        return hourlyPeriods;
    }
}
