package unnamed;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A Facebook page's posts: a JSON array of FacebookPost objects at the feed's URL, e.g.
 * feedServerUrl + /media/facebook.json for {"type": "facebook", "path": "/media/facebook.json"}.
 */
public class FacebookFeed extends SocialDataProvider<FacebookPost> {

    public FacebookFeed(String url) {
        super(url);
    }

    /** The posts, null until the first load. */
    public ArrayList<FacebookPost> getPosts() {
        return items;
    }

    @Override
    protected FacebookPost parseItem(JSONObject json) {
        return new FacebookPost(json);
    }
}
