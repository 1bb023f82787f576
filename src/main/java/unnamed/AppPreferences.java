package unnamed;

/**
 * Preferences of the alert settings not kept by {@link AppSettings}.
 */
public final class AppPreferences {

    private AppPreferences() {
    }

    /**
     * The alert type last shown in the settings.
     */
    public static void setCurrentAlertType(String alertType) {
        PrefsStore.putString(alertType, "currentAlertType");
        PrefsStore.save();
    }
}
