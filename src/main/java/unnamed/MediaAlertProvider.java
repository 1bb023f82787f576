package unnamed;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The media alerts sent to this app: a JSON array of MediaAlert objects at the feed's URL, e.g.
 * feedServerUrl + /media/alerts.json for {"type": "mediaAlerts", "path": "/media/alerts.json"}.
 */
public class MediaAlertProvider extends SocialDataProvider<MediaAlert> {

    public MediaAlertProvider(String url) {
        super(url);
    }

    /** The alerts, null until the first load. */
    public ArrayList<MediaAlert> getAlerts() {
        return items;
    }

    @Override
    protected MediaAlert parseItem(JSONObject json) {
        return new MediaAlert(json);
    }
}
