/*
 * Converts between org.json values and plain Java maps and lists in both directions. Both
 * constructors pass every value through convert, so nested JSON objects and maps become
 * PushMessages, arrays and collections become ArrayLists, and JSON null becomes Java null. toJson
 * walks the same structure back into JSONObject and JSONArray.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON-like dictionary: string keys, values that are strings, numbers, booleans, nested
 * PushMessages or lists. toString() gives its JSON text; PushMessageUtils.parse reads it back.
 */
public class PushMessage extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public PushMessage() {
    }

    /** A copy of the map, with nested maps turned into PushMessages and lists copied. */
    public PushMessage(Map<String, ?> map) {
        if (map != null) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                put(entry.getKey(), convert(entry.getValue()));
            }
        }
    }

    /** The dictionary of a JSON object. */
    public PushMessage(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, convert(json.opt(key)));
        }
    }

    /**
     * PushMessage is tested before Map because it is itself a Map; an existing PushMessage is
     * returned as is, so it is shared rather than copied.
     */
    static Object convert(Object value) {
        if (value instanceof PushMessage) {
            return value;
        } else if (value instanceof Map) {
            return new PushMessage((Map<String, ?>) value);
        } else if (value instanceof JSONObject) {
            return new PushMessage((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.opt(i)));
            }
            return list;
        } else if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(convert(item));
            }
            return list;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    /** The JSON object of this dictionary. */
    public JSONObject toJson() {
        // The cast holds because this is a Map, which toJsonValue always turns into a JSONObject.
        return (JSONObject) toJsonValue(this);
    }

    private static Object toJsonValue(Object value) {
        try {
            if (value instanceof Map) {
                JSONObject json = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // Keys go through String.valueOf, so a null key is written as "null".
                    json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
                }
                return json;
            } else if (value instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object item : (Collection<?>) value) {
                    array.put(toJsonValue(item));
                }
                return array;
            } else if (value == null) {
                // Null values become JSONObject.NULL, so their keys stay in the output.
                return JSONObject.NULL;
            } else if (value instanceof Number || value instanceof Boolean || value instanceof String) {
                return value;
            }
            // Any other object is written as its toString text, so after parse it comes back as a
            // String.
            return value.toString();
        } catch (JSONException e) {
            // JSONException from put, for example on a NaN or infinite number, is rethrown
            // unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    /** The JSON text of this dictionary. */
    @Override
    public String toString() {
        return toJson().toString();
    }
}
