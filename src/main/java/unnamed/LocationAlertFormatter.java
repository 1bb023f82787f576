package unnamed;

import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.location.WDTLocation;

/**
 * Text for a location's lightning alert.
 */
public class LocationAlertFormatter {

    /**
     * How long ago the location's lightning alert was issued, e.g. "Lightning detected 5 min ago";
     * empty when the location has no lightning alert or its time is unknown.
     */
    public static String getAlertTimeText(WDTLocation location) {
        WDTLocation.AlertFeed<?> feed = location != null ? location.getAlerts() : null;
        WDTDate time = feed != null && feed.hasLightningAlert() ? feed.getLightningAlertTime() : null;
        if (time == null) {
            return "";
        }
        long minutes = Math.max(0, -time.intervalFromNow().getValue() / WDTDate.TIME_UNIT);
        if (minutes < 1) {
            return "Lightning detected just now";
        }
        if (minutes < 60) {
            return String.format("Lightning detected %d min ago", minutes);
        }
        return String.format("Lightning detected %d h %d min ago", minutes / 60, minutes % 60);
    }
}
