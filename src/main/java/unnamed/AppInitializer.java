package unnamed;

import com.valteno.android.common.application.WDTBaseApplication;

import java.util.Locale;

/**
 * The app's one-time start work, and the display forms of forecast values. An instance carries a
 * location's initial conditions icon code.
 */
public class AppInitializer {

    /** The application the start work was done for. */
    private static WDTBaseApplication initializedFor;
    private static AlertRepository alertRepository;
    private static FeatureParams forecastOverride;

    private final String iconCode;

    public AppInitializer(String iconCode) {
        this.iconCode = iconCode;
    }

    public String getIconCode() {
        return iconCode;
    }

    /**
     * Runs once per application: keeps the alert store and brings the settings to this version.
     */
    public static void init(AlertRepository alerts) {
        if (initializedFor != WDTBaseApplication.getInstance()) {
            initializedFor = WDTBaseApplication.getInstance();
            alertRepository = alerts;
            AppSettings.checkVersion(WDTBaseApplication.getInstance());
        }
    }

    /** The forecast params that override the configured ones. */
    public static void applyOverride(FeatureParams override) {
        forecastOverride = override;
    }

    /** A chance of precipitation as a whole number, "0" when there is none. */
    public static String formatPop(Object pop) {
        String text = formatValue(pop);
        return text.isEmpty() ? "0" : text;
    }

    /** A number rounded to a whole number, e.g. 40.4 gives "40". */
    public static String formatNumber(Number number) {
        return String.format(Locale.US, "%d", Math.round(number.doubleValue()));
    }

    /** A number rounded to a whole number, a text as it is, "" for none. */
    public static String formatValue(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Number) {
            return formatNumber((Number) value);
        }
        String text = value.toString().trim();
        try {
            return formatNumber(Double.valueOf(text));
        } catch (NumberFormatException e) {
            return text;
        }
    }

    /** A value as text, "" for none. */
    public static String toDisplayString(Object value) {
        return value == null ? "" : value.toString();
    }
}
