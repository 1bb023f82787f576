package unnamed;

import java.util.Map;

/**
 * Maps a weather icon code (such as "partly_cloudy") to its drawable through the asset
 * plist/weather_graphics.plist, a dictionary of code to graphic number: the drawable is
 * "wxcond_flat_" followed by that number. An unknown code gives 0 (no drawable).
 */
public final class WeatherIconMapper {

    private static Map<String, Object> graphics;

    private WeatherIconMapper() {
    }

    private static synchronized Map<String, Object> getGraphics() {
        if (graphics == null) {
            graphics = PlistLoader.load("plist/weather_graphics.plist");
        }
        return graphics;
    }

    /** The drawable's name for an icon code, or null when the code is unknown. */
    public static String getIconName(String code) {
        Object graphic = code != null ? getGraphics().get(code) : null;
        return graphic != null ? "wxcond_flat_" + graphic : null;
    }

    public static int getIconResId(String code) {
        String name = getIconName(code);
        return name != null ? ResourceUtil.getIdentifier(name, "drawable") : 0;
    }

    public static int getIconRes(CurrentConditions conditions) {
        return getIconResId(conditions.weatherCode);
    }

    public static int getIconRes(DayForecast day) {
        return getIconResId(day.getIconName());
    }

    public static int getIconRes(HourlyPeriod period) {
        return getIconResId(period.getIconName());
    }
}
