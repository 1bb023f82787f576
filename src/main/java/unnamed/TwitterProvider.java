package unnamed;

import android.content.Context;

import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;

import org.json.JSONObject;

/**
 * The timeline of a "twitter" feed config: a JSON array of tweets {"user", "text"} at the feed's
 * URL, e.g. feedServerUrl + /media/twitter.json for {"type": "twitter", "path": "/media/twitter.json"}.
 * The section shows it through the timeline adapter.
 */
public class TwitterProvider extends SocialDataProvider<JSONObject> {

    public TwitterProvider(String url) {
        super(url);
    }

    public TweetTimelineListAdapter createAdapter(Context context) {
        return new TweetTimelineListAdapter(context, getUrl());
    }

    @Override
    protected JSONObject parseItem(JSONObject json) {
        return json;
    }
}
