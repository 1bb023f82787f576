package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valteno.android.common.application.WDTBaseApplication;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's stored settings (the default shared preferences). Setters take the value first and the
 * key second; they are kept in one pending edit until save() writes it.
 */
public final class PrefsStore {

    private static SharedPreferences.Editor editor;
    private static SharedPreferences editorPrefs;

    private PrefsStore() {
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(WDTBaseApplication.getInstance());
    }

    private static synchronized SharedPreferences.Editor edit() {
        SharedPreferences prefs = prefs();
        if (editor == null || editorPrefs != prefs) {
            editorPrefs = prefs;
            editor = prefs.edit();
        }
        return editor;
    }

    /** Writes the pending changes. */
    public static synchronized void save() {
        if (editor != null) {
            editor.commit();
            editor = null;
            editorPrefs = null;
        }
    }

    public static void putString(String value, String key) {
        edit().putString(key, value);
    }

    public static void putBoolean(boolean value, String key) {
        edit().putBoolean(key, value);
    }

    public static void putInt(int value, String key) {
        edit().putInt(key, value);
    }

    public static void putFloat(float value, String key) {
        edit().putFloat(key, value);
    }

    /** Doubles are kept as the bits of a long, so no precision is lost. */
    public static void putDouble(double value, String key) {
        edit().putLong(key, Double.doubleToRawLongBits(value));
    }

    /** Lists are kept in order, as a JSON array string. */
    public static void putStringList(List<String> value, String key) {
        edit().putString(key, value == null ? null : new JSONArray(value).toString());
    }

    public static void remove(String key) {
        edit().remove(key);
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static float getFloat(String key) {
        return prefs().getFloat(key, 0.0F);
    }

    public static double getDouble(String key) {
        SharedPreferences prefs = prefs();
        return prefs.contains(key) ? Double.longBitsToDouble(prefs.getLong(key, 0L)) : 0.0;
    }

    /** Null when nothing is stored under the key. */
    public static List<String> getStringList(String key) {
        String json = prefs().getString(key, null);
        if (json == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            return null;
        }
        return list;
    }
}
