package unnamed;

/**
 * The overall alert state of a location, from its alerts feed: its index is the number of alerts
 * there (a lightning alert counts as one), shown as the location's badge.
 */
public class AlertSummary {

    private final int index;
    private boolean pendingDisplay;

    public AlertSummary(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /** Set when a pushed alert arrives before the alert list exists. */
    public void setPendingDisplay(boolean pendingDisplay) {
        this.pendingDisplay = pendingDisplay;
    }
}
