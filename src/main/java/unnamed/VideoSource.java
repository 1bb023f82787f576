package unnamed;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The live video streams of a "liveVideo" feed config: {"type": "liveVideo", "url": stream URL}.
 * The URL is fixed by the config, so there is nothing to load.
 */
public class VideoSource extends SocialDataProvider<String> {

    public VideoSource(PushMessage feed) {
        super(null);
        items = new ArrayList<>();
        items.add(PushMessageUtils.getString(feed, "url"));
    }

    public ArrayList<String> getVideoUrls() {
        return items;
    }

    @Override
    public void refresh(boolean force) {
    }

    @Override
    protected String parseItem(JSONObject json) {
        return json.optString("url", null);
    }
}
