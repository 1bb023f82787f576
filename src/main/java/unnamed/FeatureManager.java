/*
 * Answers which alert features the user may use. Each answer comes from the AppConfig2 singleton
 * at call time, so it follows config or purchase changes without caching.
 */
package unnamed;

/**
 * What the user may use: a feature is on when the config includes it or when it was bought.
 */
public class FeatureManager {

    private static FeatureManager instance;

    /**
     * Made lazily; synchronized so that concurrent first calls share one instance, which holds no
     * state.
     */
    public static synchronized FeatureManager getInstance() {
        if (instance == null) {
            instance = new FeatureManager();
        }
        return instance;
    }

    /** Every alert type bought. */
    public boolean isFullVersion() {
        // Only the ALL_ALERTS purchase counts here, so a single purchase such as LIGHTNING doesn't
        // make this true.
        return AppConfig2.getInstance().isPurchased(AppConfig2.Feature.ALL_ALERTS);
    }

    public boolean hasCustomPolygonAlerts() {
        return AppConfig2.getInstance().hasWeatherOpsAlerts();
    }

    public boolean hasLightningAlerts() {
        AppConfig2 config = AppConfig2.getInstance();
        // Lightning and background tracking are on when the config enables the alert type or that
        // feature was bought, whichever holds.
        return config.isEnabled(AppConfig2.AlertType.LIGHTNING) || config.isPurchased(AppConfig2.Feature.LIGHTNING);
    }

    public boolean hasHeavyRainAlerts() {
        return AppConfig2.getInstance().hasHeavyRainAlerts();
    }

    public boolean hasTropicalThreatAlerts() {
        return AppConfig2.getInstance().hasTropicalThreatAlerts();
    }

    public boolean hasBackgroundTracking() {
        AppConfig2 config = AppConfig2.getInstance();
        return config.isEnabled(AppConfig2.AlertType.BACKGROUND_TRACKING) || config.isPurchased(AppConfig2.Feature.BACKGROUND_TRACKING);
    }
}
