package unnamed;

import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * The app's configuration, read from the plist asset ASSET_PATH: app and station names, version,
 * urls, contact, store skus, the feed server, the interface type and the feature groups. It is read
 * once; screens may observe it.
 */
public final class AppConfig extends Observable {

    /** The config asset under src/main/assets. */
    public static final String ASSET_PATH = "plist/AppConfig.plist";

    private static AppConfig instance;

    private Map<String, Object> values = new LinkedHashMap<>();

    private AppConfig() {
    }

    /** The config, read from the asset on first use. */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
            instance.read();
        }
        return instance;
    }

    private void read() {
        Map<String, Object> loaded = PlistLoader.load(ASSET_PATH);
        values = loaded != null ? loaded : new LinkedHashMap<String, Object>();
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value != null ? value.toString() : null;
    }

    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    /** The dictionary under the key, or null. */
    public Map<String, Object> getDictionary(String key) {
        Object value = values.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public String getAppName() {
        return getString("appName");
    }

    public String getProductName() {
        return getString("productName");
    }

    public String getVersionName() {
        return getString("version");
    }

    public int getVersionCode() {
        Object value = values.get("versionCode");
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public String getStationName() {
        return getString("stationName");
    }

    public String getWebsiteUrl() {
        return getString("websiteUrl");
    }

    public String getAppUrl() {
        return getString("appUrl");
    }

    /** The interface type, e.g. "Tab": the interface class WHT<Type>Interface and layout activity_<type>. */
    public String getInterfaceType() {
        return getString("interfaceType");
    }

    /** A new list of the store's product skus. */
    public List<String> getStoreSkus() {
        List<String> skus = new ArrayList<>();
        Object value = values.get("storeSkus");
        if (value instanceof List) {
            for (Object sku : (List<?>) value) {
                skus.add(String.valueOf(sku));
            }
        }
        return skus;
    }

    /** Params for all features of a class (or media type), keyed by that name; null when none. */
    public FeatureParams getFeatureParams() {
        Map<String, Object> params = getDictionary("featureParams");
        return params != null ? new FeatureParams(params) : null;
    }

    /** The feature groups (each a dictionary with "name" and "items"). */
    public List<Object> getFeatureGroups() {
        Object value = values.get("featureGroups");
        return value instanceof List ? (List<Object>) value : new ArrayList<Object>();
    }

    /** The feature group at the index, its items as FeatureParams. */
    public FeatureParams getFeatureGroup(int group) {
        return new FeatureParams((Map<String, Object>) getFeatureGroups().get(group));
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }
}
