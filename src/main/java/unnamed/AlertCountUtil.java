/*
 * Each method reads one feed of the given location and checks it for null before reading its alert
 * list, so the result is zero or false, never an exception, until that feed arrives; the location
 * itself must not be null.
 */
package unnamed;

import com.valteno.android.common.location.WDTLocation;

/**
 * Counts the alerts a location's feeds hold; a feed not loaded yet counts none.
 */
public final class AlertCountUtil {

    private AlertCountUtil() {
    }

    public static int getAlertCount(WDTLocation location) {
        return location.getAlerts() != null ? location.getAlerts().getAlerts().size() : 0;
    }

    public static int getCustomAlertCount(WDTLocation location) {
        return location.getCustomAlerts() != null ? location.getCustomAlerts().getAlerts().size() : 0;
    }

    public static int getHeavyRainAlertCount(WDTLocation location) {
        return location.getHeavyRainAlerts() != null ? location.getHeavyRainAlerts().getAlerts().size() : 0;
    }

    public static int getTropicalAlertCount(WDTLocation location) {
        return location.getTropicalAlerts() != null ? location.getTropicalAlerts().getAlerts().size() : 0;
    }

    /**
     * Only the general alerts feed is asked about lightning; the custom, heavy rain and tropical
     * feeds are not checked.
     */
    public static boolean hasLightningAlert(WDTLocation location) {
        return location.getAlerts() != null && location.getAlerts().hasLightningAlert();
    }
}
