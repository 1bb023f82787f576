package unnamed;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A blog ("rss") or video feed: a JSON array of BlogPost objects at the feed's URL, e.g.
 * feedServerUrl + /media/blog.json for a feed config {"type": "rss", "path": "/media/blog.json"}.
 */
public class BlogFeed extends SocialDataProvider<BlogPost> {

    public BlogFeed(String url) {
        super(url);
    }

    /** The posts, null until the first load. */
    public ArrayList<BlogPost> getItems() {
        return items;
    }

    @Override
    protected BlogPost parseItem(JSONObject json) {
        return new BlogPost(json);
    }
}
