package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of a weather report event: where the photo came from (camera or library) and the value
 * the event changed. toString gives them as JSON.
 */
public class EventMetadata {

    private final String source;
    private Object value;

    public EventMetadata(String source) {
        this.source = source;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("source", source);
            json.putOpt("value", value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
