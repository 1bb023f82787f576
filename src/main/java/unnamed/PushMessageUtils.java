package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Readers of PushMessages: parse JSON text, and read a string, an int, a nested message or a list
 * of messages under a key. A null message or a missing or mistyped value gives null (0 for ints).
 */
public final class PushMessageUtils {

    private PushMessageUtils() {
    }

    /** The message of a JSON object text; null for null or text that is not a JSON object. */
    public static PushMessage parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new PushMessage(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static String getString(PushMessage message, String key) {
        Object value = message != null ? message.get(key) : null;
        return value != null ? value.toString() : null;
    }

    public static int getInt(PushMessage message, String key) {
        Object value = message != null ? message.get(key) : null;
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value != null ? Integer.parseInt(value.toString().trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static PushMessage getNestedMessage(PushMessage message, String key) {
        Object value = message != null ? message.get(key) : null;
        if (value instanceof PushMessage) {
            return (PushMessage) value;
        }
        return value instanceof Map ? new PushMessage((Map<String, ?>) value) : null;
    }

    /** The dictionaries of the list under the key, as PushMessages; null when there is no list. */
    public static DataList getList(PushMessage message, String key) {
        Object value = message != null ? message.get(key) : null;
        if (!(value instanceof List)) {
            return null;
        }
        DataList list = new DataList();
        for (Object item : (List<?>) value) {
            if (item instanceof Map) {
                list.add(item instanceof PushMessage ? (PushMessage) item : new PushMessage((Map<String, ?>) item));
            }
        }
        return list;
    }
}
