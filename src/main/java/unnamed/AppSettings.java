/*
 * Keeps persistent app settings in PrefsStore and updates them when the app version changes.
 * checkVersion should run before the other accessors are relied on: on a first install it writes
 * defaults, and on an upgrade it converts the old map keys and subscribes to configured alert
 * topics. The other methods are thin getters and setters over single keys, and each setter saves
 * at once. One stored string list, WHT_VISITED_FEATURES, holds visited features and also records
 * which push topics have been subscribed.
 */
package unnamed;

import android.content.Context;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.pushlib.PushManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Application-wide settings
 */
public final class AppSettings {
    /**
     * True when the version checked by the last checkVersion call differed from the stored one;
     * false until checkVersion runs.
     */
    private static boolean versionChanged;

    public static void checkVersion(Context context) {
        String lastVersion = PrefsStore.getString("lastVersion");
        String currentVersion = AppConfig.getInstance().getVersionName();
        // A missing lastVersion is null, so equals returns false and a first install also counts
        // as a change.
        versionChanged = !currentVersion.equals(lastVersion);

        if (versionChanged) {
            // A stored version means an upgrade (stored "2.0", current "2.1" leads to migration),
            // while none means a first install, which gets defaults.
            if (lastVersion != null) {
                migrateLegacy(context);
            } else {
                initDefaults(context);
            }

            // putString takes the value first and the key second, as in every PrefsStore call
            // here.
            PrefsStore.putString(currentVersion, "lastVersion");
            PrefsStore.save();
        }
    }

    private static void initDefaults(Context context) {
        // Defaults are written only when savedLocations is unset, so any existing saved locations
        // and map settings are kept.
        if (PrefsStore.getString("savedLocations") == null) {
            PrefsStore.putString("", "savedLocations");
            PrefsStore.putBoolean(false, "backgroundTracking");

            // Apply default map settings
            PrefsStore.putDouble(35.3331, "mapCenterLatv2");
            PrefsStore.putDouble(-97.2778, "mapCenterLonv2");
            PrefsStore.putFloat(6.0F, "mapZoomv2");

            String overlayParams = ResourceUtil.getString(R.string.defaultLayerParams);
            String overlayStyle = ResourceUtil.getString(R.string.defaultLayerStyle);

            PrefsStore.putString(overlayParams, "mapOvlyParmsFormat");
            PrefsStore.putString(overlayStyle, "mapOverlayStyle");
        }
    }

    private static void migrateLegacy(Context context) {
        migrateMapSettings();
        PrefsStore.save();
    }

    private static void migrateMapSettings() {
        // Older settings kept the map position as integer microdegrees
        final Integer mapCenterLat = PrefsStore.getInt("mapCenterLat", 0);
        final Integer mapCenterLon = PrefsStore.getInt("mapCenterLon", 0);
        final Integer mapZoom = PrefsStore.getInt("mapZoom", 0);

        if (mapCenterLat != 0 && mapCenterLon != 0 && mapZoom != 0) {
            double lat = mapCenterLat / 1e6;
            double lon = mapCenterLon / 1e6;
            float zoom = mapZoom;

            PrefsStore.putDouble(lat, "mapCenterLatv2");
            PrefsStore.putDouble(lon, "mapCenterLonv2");
            PrefsStore.putFloat(zoom, "mapZoomv2");

            // Once the old keys are removed, later upgrades read 0 and skip this block.
            PrefsStore.remove("mapCenterLat");
            PrefsStore.remove("mapCenterLon");
            PrefsStore.remove("mapZoom");
        }

        // These run on every upgrade, but subscribeToPush skips topics already recorded, so only
        // topics that failed before are requested again.
        final AppConfig2 appConfig2 = AppConfig2.getInstance();
        if (appConfig2.hasWeatherOpsAlerts()) {
            subscribeToPush("CUSTOM_ALERT_WEATHEROPS");
        }
        if (appConfig2.hasHeavyRainAlerts()) {
            subscribeToPush("HEAVY_RAIN");
        }
        if (appConfig2.hasTropicalThreatAlerts()) {
            subscribeToPush("TROPICAL_THREAT");
        }
    }

    public static boolean isBackgroundTracking() {
        return PrefsStore.getBoolean("backgroundTracking");
    }

    public static void setBackgroundTracking(boolean enabled) {
        PrefsStore.putBoolean(enabled, "backgroundTracking");
        PrefsStore.save();
    }

    // 7779311 marks that no temperature has been stored
    public static int getCurrentTemperature() {
        return PrefsStore.getInt("currentTemperature", 7779311);
    }

    /**
     * Reads the same key and sentinel as getCurrentTemperature; 72 gives "72°", and the sentinel
     * gives null.
     */
    public static String getTemperatureText() {
        int temp = PrefsStore.getInt("currentTemperature", 7779311);
        return temp != 7779311 ? Integer.toString(temp) + "\u00B0" : null;
    }

    public static void setCurrentTemperature(int temp) {
        PrefsStore.putInt(temp, "currentTemperature");
        PrefsStore.save();
    }

    public static int getMinZoom() {
        return 13;
    }

    public static int getMaxZoom() {
        return 30;
    }

    // Called by the lightning detail screen.
    /** The radius around a location within which lightning strikes raise an alert, in km. */
    public static float getLightningRadiusKm() {
        return 16.0F;
    }

    /** How long a lightning strike stays on the map, in seconds. */
    public static int getLightningRetainTime() {
        // 30 * 60 is 1800 seconds, which is 30 minutes.
        return 30 * 60;
    }

    /**
     * Once setDefaultAlertsSet(true) is stored, only the readdDefaultAlerts config flag can make
     * this return true.
     */
    public static boolean shouldAddDefaultAlerts() {
        // True when the config flag readdDefaultAlerts is on, or when defaultAlertsSet is not yet
        // stored.
        return AppConfig.getInstance().getBoolean("readdDefaultAlerts")
                || !PrefsStore.getBoolean("defaultAlertsSet");
    }

    public static void setDefaultAlertsSet(boolean value) {
        PrefsStore.putBoolean(value, "defaultAlertsSet");
        PrefsStore.save();
    }

    /**
     * Duplicates are never added. A null feature is never stored, but when the list lacks null it
     * is still written back and saved.
     */
    public static void markFeatureVisited(String feature) {
        List<String> visited = PrefsStore.getStringList("WHT_VISITED_FEATURES");

        if (visited == null) {
            visited = new ArrayList<>();
        }
        if (!visited.contains(feature)) {
            if (feature != null) {
                visited.add(feature);
            }
            PrefsStore.putStringList(visited, "WHT_VISITED_FEATURES");
            PrefsStore.save();
        }
    }

    public static boolean isFeatureVisited(String feature) {
        List<String> visited = PrefsStore.getStringList("WHT_VISITED_FEATURES");
        // With nothing stored, every feature counts as not visited.
        return visited != null ? visited.contains(feature) : false;
    }

    public static void subscribeToPush(String feature) {
        // The visited list doubles as the record of subscribed push topics. A topic is marked only
        // when the subscription succeeded, so a failed one is tried again.
        if (!isFeatureVisited(feature)) {
            // The visited check happens before the callback fires, so two calls for the same topic
            // before the first completes both send a request.
            PushManager.getInstance().subscribeAlert(feature, new PushManager.PushCallback() {
                @Override
                public void onComplete(PushMessage message, IOException error) {
                    if (error == null) {
                        markFeatureVisited(feature);
                    }
                }
            });
        }
    }
}
