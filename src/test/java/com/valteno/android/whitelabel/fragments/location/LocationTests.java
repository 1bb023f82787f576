package com.valteno.android.whitelabel.fragments.location;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

import testsupport.TestSupport;
import unnamed.AppConfig;
import unnamed.LocationMapFragment;

/** What the location tests share: feeds, the device position, the main screen, views. */
final class LocationTests extends TestSupport {

    /** The places the geocoding stand-in searches. */
    static final String PLACES = "{\"places\":["
            + "{\"name\":\"Fresno, CA\",\"latitude\":36.7378,\"longitude\":-119.7871},"
            + "{\"name\":\"Clovis, CA\",\"latitude\":36.8252,\"longitude\":-119.7029},"
            + "{\"name\":\"Fresno Yosemite Airport\",\"latitude\":36.7762,\"longitude\":-119.7181},"
            + "{\"name\":\"Visalia, CA\",\"latitude\":36.3302,\"longitude\":-119.2921}]}";

    private LocationTests() {
    }

    /** How many location maps the fragment holds as its children. */
    static int maps(Fragment parent) {
        int maps = 0;
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            maps += f instanceof LocationMapFragment ? 1 : 0;
        }
        return maps;
    }

    /** A forecast feed: current conditions and seven days, the first (high: temperature + 3) with three hours. */
    static String forecast(int temperature) {
        return "{\"timeZone\":\"America/Los_Angeles\",\"locale\":\"en_US\","
                + "\"current\":{\"temperature\":" + temperature + ",\"feelsLike\":70,\"condition\":\"Partly Cloudy\","
                + "\"icon\":\"partly_cloudy\",\"humidity\":65,\"dewPoint\":58,\"windDirection\":\"NW\",\"windSpeed\":10,"
                + "\"pressure\":30.02,\"pressureTrend\":\"rising\",\"sunrise\":\"2026-12-16T07:05:00-08:00\","
                + "\"sunset\":\"2026-12-16T16:46:00-08:00\",\"updated\":\"2026-12-16T14:30:00-08:00\"},"
                + "\"days\":[{\"date\":\"2026-12-16\",\"name\":\"Wednesday\",\"icon\":\"rain\",\"maxTemp\":" + (temperature + 3) + ",\"minTemp\":55,\"pop\":40,"
                + "\"hours\":[" + hour("13", 61, "Sunny", "clear_day") + "," + hour("14", 63, "Cloudy", "cloudy") + ","
                + hour("15", 64, "Rain", "rain") + "]},"
                + "{\"date\":\"2026-12-17\",\"name\":\"Thursday\",\"icon\":\"snow\",\"maxTemp\":50,\"minTemp\":31,\"pop\":0,\"hours\":[]}"
                + laterDays() + "],"
                + "\"audioForecastUrl\":\"http://localhost:8917/audio/fresno.mp3\","
                + "\"audioForecastText\":\"Rain this afternoon, snow on Thursday.\"}";
    }

    /** Days 18 to 22, the rest of the week. */
    private static String laterDays() {
        StringBuilder days = new StringBuilder();
        for (int d = 18; d <= 22; d++) {
            days.append(",{\"date\":\"2026-12-").append(d).append("\",\"name\":\"Day ").append(d)
                    .append("\",\"icon\":\"cloudy\",\"maxTemp\":60,\"minTemp\":40,\"pop\":10,\"hours\":[]}");
        }
        return days.toString();
    }

    private static String hour(String h, int temp, String condition, String icon) {
        return "{\"time\":\"2026-12-16T" + h + ":00:00-08:00\",\"temperature\":" + temp + ",\"condition\":\"" + condition
                + "\",\"icon\":\"" + icon + "\",\"humidity\":40,\"skyCover\":20,\"windDirection\":315,\"windSpeed\":5,\"pop\":10}";
    }

    /** Sets a parameter of the main screen's first feature (the location page); returns the one it replaces. */
    @SuppressWarnings("unchecked")
    static Object setLocationParam(String key, Object value) {
        Map<String, Object> group = (Map<String, Object>) AppConfig.getInstance().getFeatureGroups().get(0);
        Map<String, Object> feature = (Map<String, Object>) ((java.util.List<Object>) group.get("items")).get(0);
        return value != null ? feature.put(key, value) : feature.remove(key);
    }

    /** Taps (or long-presses) the row of the list whose view shows the text; rows may take the click themselves. */
    static void clickRow(final AdapterView<?> list, String text, boolean longPress) {
        waitFor(() -> rowOf(list, text) >= 0);
        int position = rowOf(list, text);
        View row = list.getAdapter().getView(position, null, list);
        if (longPress) {
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        } else if (list.getOnItemClickListener() != null) {
            list.performItemClick(row, position, position);
        } else {
            row.performClick();
        }
    }
}
