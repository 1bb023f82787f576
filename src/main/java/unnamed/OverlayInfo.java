package unnamed;

/**
 * Which custom alert a shape of the ops overlay belongs to.
 */
public class OverlayInfo {

    private final String alertId;
    private final String type;

    public OverlayInfo(String alertId, String type) {
        this.alertId = alertId;
        this.type = type;
    }

    public String getAlertId() {
        return alertId;
    }

    /** The alert's type code. */
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + " " + alertId;
    }
}
