package unnamed;

/**
 * The overall alert state of a location, from its alerts feed: its alert count is the number of
 * alerts there (a lightning alert counts as one), shown as the location's badge.
 */
public class AlertSummary {

    private final int alertCount;
    private boolean pendingDisplay;

    public AlertSummary(int alertCount) {
        this.alertCount = alertCount;
    }

    public int getAlertCount() {
        return alertCount;
    }

    /** Set when a pushed alert arrives before the alert list exists. */
    public void setPendingDisplay(boolean pendingDisplay) {
        this.pendingDisplay = pendingDisplay;
    }
}
