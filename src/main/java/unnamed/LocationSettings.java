package unnamed;

/**
 * Location settings of the app.
 */
public final class LocationSettings {

    private LocationSettings() {
    }

    /** True when the app's config turns the device location on. */
    public static boolean isCurrentLocationEnabled() {
        return AppConfig2.getInstance().isLocationEnabled();
    }
}
