package unnamed;

import org.json.JSONObject;

/**
 * One media alert of the alerts feed (see MediaAlertProvider): {"id", "subject"}. Its message
 * text is asked of the push server by id.
 */
public class MediaAlert {

    private final int id;
    private final String subject;

    public MediaAlert(JSONObject json) {
        id = json.optInt("id");
        subject = json.optString("subject", null);
    }

    public int getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }
}
