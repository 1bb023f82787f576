package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What this app offers and what the user has bought. Offers and flags come from the config asset
 * (its "features" dictionary: "free" for what every user has, and one entry per store sku for
 * what that product unlocks). Purchases are held only in the purchase record, which the billing
 * (through setPurchased) fills; nothing in the config or the settings marks a product as bought.
 */
public final class AppConfig2 {

    /** Features a store product can unlock. */
    public enum Feature {
        LIGHTNING, ALL_ALERTS, ALERT_TYPES, BACKGROUND_TRACKING
    }

    /** Alert kinds of the settings screen. */
    public enum AlertType {
        ALL_ALERTS, LIGHTNING, BACKGROUND_TRACKING
    }

    /** Upgrades a store product can offer. */
    public enum Upgrade {
        NUM_LOCATIONS
    }

    private static AppConfig2 instance;

    private final Set<String> purchasedSkus = new HashSet<>();

    private AppConfig2() {
    }

    public static synchronized AppConfig2 getInstance() {
        if (instance == null) {
            instance = new AppConfig2();
        }
        return instance;
    }

    // Purchase record
    // -------------------------------------------------------------

    /** Records (or withdraws) the purchase of a store product. Only the billing calls this. */
    public synchronized void setPurchased(String sku, boolean purchased) {
        if (purchased) {
            purchasedSkus.add(sku);
        } else {
            purchasedSkus.remove(sku);
        }
    }

    /** True once any store product has been bought. */
    public synchronized boolean isPremium() {
        return !purchasedSkus.isEmpty();
    }

    /** True when a bought product unlocks the feature. */
    public synchronized boolean isPurchased(Feature feature) {
        for (String sku : purchasedSkus) {
            if (listContains(getFeatureSet(sku), "features", feature.name())) {
                return true;
            }
        }
        return false;
    }

    /** True when the alert kind is unlocked by a bought product. */
    public boolean isEnabled(AlertType alertType) {
        return isPurchased(Feature.valueOf(alertType.name()));
    }

    /** True when a store product offers the upgrade. */
    public boolean isAvailable(Upgrade upgrade) {
        for (String sku : AppConfig.getInstance().getStoreSkus()) {
            if (listContains(getFeatureSet(sku), "upgrades", upgrade.name())) {
                return true;
            }
        }
        return false;
    }

    /** The free number of saved locations, or the largest that a bought product gives. */
    public synchronized int getMaxLocations() {
        int max = getInt(getFeatureSet("free"), "maxLocations");
        for (String sku : purchasedSkus) {
            max = Math.max(max, getInt(getFeatureSet(sku), "maxLocations"));
        }
        return max;
    }

    /** The alert types every user has (features/free/alertTypes). */
    public List<String> getIncludedAlertTypes() {
        List<String> types = new ArrayList<>();
        Map<String, Object> free = getFeatureSet("free");
        Object list = free != null ? free.get("alertTypes") : null;
        if (list instanceof List) {
            for (Object type : (List<?>) list) {
                types.add(String.valueOf(type));
            }
        }
        return types;
    }

    public ActivityResultListener getPurchaseHandler() {
        return ActivityResultListenerRegistry.getInstance().getListener();
    }

    // Flags of the config
    // -------------------------------------------------------------

    public boolean isPushEnabled() {
        return flag("pushEnabled");
    }

    public boolean isLocationEnabled() {
        return flag("locationEnabled");
    }

    public boolean isAlertAudioEnabled() {
        return flag("alertAudioEnabled");
    }

    public boolean isAudioForecastEnabled() {
        return flag("audioForecastEnabled");
    }

    public boolean isLightningEnabled() {
        return flag("lightningEnabled");
    }

    public boolean isLayersEnabled() {
        return flag("layersEnabled");
    }

    /** The weather ops hazards overlay (custom alert polygons) on the maps. */
    public boolean isOpsOverlayEnabled() {
        return flag("opsOverlayEnabled");
    }

    public boolean hasWeatherOpsAlerts() {
        return flag("weatherOpsAlerts");
    }

    public boolean hasHeavyRainAlerts() {
        return flag("heavyRainAlerts");
    }

    public boolean hasTropicalThreatAlerts() {
        return flag("tropicalThreatAlerts");
    }

    public boolean hasWeatherRadio() {
        return flag("weatherRadio");
    }

    private static boolean flag(String key) {
        return AppConfig.getInstance().getBoolean(key);
    }

    private static Map<String, Object> getFeatureSet(String name) {
        Map<String, Object> features = AppConfig.getInstance().getDictionary("features");
        Object set = features != null ? features.get(name) : null;
        return set instanceof Map ? (Map<String, Object>) set : null;
    }

    private static boolean listContains(Map<String, Object> set, String key, String name) {
        Object list = set != null ? set.get(key) : null;
        return list instanceof List && ((List<?>) list).contains(name);
    }

    private static int getInt(Map<String, Object> set, String key) {
        Object value = set != null ? set.get(key) : null;
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
