package unnamed;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The params of a feature, as read from the config asset: a Serializable map from key to value
 * (strings, numbers, booleans, nested maps and lists).
 */
public class FeatureParams extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public FeatureParams() {
    }

    public FeatureParams(Map<String, ?> map) {
        if (map != null) {
            putAll(map);
        }
    }

    /**
     * The nested params under the key, or null when there is no map there. The nested map is
     * replaced by the returned params, so changes to them stay in these params.
     */
    public FeatureParams getParams(String key) {
        Object value = get(key);
        if (value instanceof FeatureParams) {
            return (FeatureParams) value;
        }
        if (value instanceof Map) {
            FeatureParams params = new FeatureParams((Map<String, ?>) value);
            put(key, params);
            return params;
        }
        return null;
    }

    /** Puts every entry of the other params over these. A null other changes nothing. */
    public void merge(Map<String, ?> other) {
        if (other != null) {
            putAll(other);
        }
    }

    public String getString(String key) {
        Object value = get(key);
        return value != null ? value.toString() : null;
    }

    /** The value as a String, or null when it is missing or not a String. */
    public String getConfigValue(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * The key's string from the first of the bundles that holds it (e.g. the intent's extras, then
     * the fragment's arguments; null bundles are passed over), else from these params.
     */
    public String resolveString(String key, Bundle... bundles) {
        for (Bundle bundle : bundles) {
            if (bundle != null && bundle.containsKey(key)) {
                Object value = bundle.get(key);
                return value != null ? value.toString() : null;
            }
        }
        return getString(key);
    }

    /** As resolveString, for a boolean; the default when no one holds the key. */
    public boolean resolveBoolean(String key, boolean defaultValue, Bundle... bundles) {
        for (Bundle bundle : bundles) {
            if (bundle != null && bundle.containsKey(key)) {
                Object value = bundle.get(key);
                return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
            }
        }
        return getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null ? Boolean.parseBoolean(value.toString().trim()) : defaultValue;
    }

    public int getInt(String key) {
        Number number = getNumber(key);
        return number != null ? number.intValue() : 0;
    }

    public float getFloat(String key) {
        Number number = getNumber(key);
        return number != null ? number.floatValue() : 0.0F;
    }

    public double getDouble(String key) {
        Number number = getNumber(key);
        return number != null ? number.doubleValue() : 0.0;
    }

    private Number getNumber(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            return value != null ? Double.valueOf(value.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The list under the key, with each map in it as FeatureParams; null when there is no list.
     */
    public List<Object> getList(String key) {
        Object value = get(key);
        if (!(value instanceof List)) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        for (Object item : (List<?>) value) {
            list.add(item instanceof Map && !(item instanceof FeatureParams) ? new FeatureParams((Map<String, ?>) item) : item);
        }
        return list;
    }

    /** The strings of the list under the key; null when there is no list. */
    public List<String> getStringList(String key) {
        Object value = get(key);
        if (!(value instanceof List)) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (Object item : (List<?>) value) {
            list.add(item != null ? item.toString() : null);
        }
        return list;
    }

    /** These params as a PushMessage. */
    public PushMessage getData() {
        return new PushMessage(this);
    }

    /** The map under the key as a PushMessage, or null when there is none. */
    public PushMessage getPushMessage(String key) {
        Object value = get(key);
        return value instanceof Map ? new PushMessage((Map<String, ?>) value) : null;
    }
}
