package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One post of a blog or video feed (see BlogFeed):
 * {"title", "description", "url" (the post's page),
 *  "images": [{"url", "width", "height"}, ...], "videos": [...], "thumbnails": [...]},
 * each list holding the renditions of one picture or video in several sizes.
 */
public class BlogPost {

    public final String title;
    public final String description;
    public final String url;

    private final JSONArray images;
    private final JSONArray videos;
    private final JSONArray thumbnails;

    public BlogPost(JSONObject json) {
        title = json.optString("title", null);
        description = json.optString("description", null);
        url = json.optString("url", null);
        images = json.optJSONArray("images");
        videos = json.optJSONArray("videos");
        thumbnails = json.optJSONArray("thumbnails");
    }

    public String getImageUrl(ImageSize maxSize) {
        return pick(images, maxSize);
    }

    public String getVideoUrl(ImageSize maxSize) {
        return pick(videos, maxSize);
    }

    public String getThumbnailUrl(ImageSize maxSize) {
        return pick(thumbnails, maxSize);
    }

    /**
     * The largest rendition that fits within maxSize; when none fits, the smallest. Null when
     * there is none.
     */
    private static String pick(JSONArray renditions, ImageSize maxSize) {
        JSONObject best = null;
        JSONObject smallest = null;
        for (int i = 0; renditions != null && i < renditions.length(); i++) {
            JSONObject r = renditions.optJSONObject(i);
            int area = r.optInt("width") * r.optInt("height");
            if (smallest == null || area < smallest.optInt("width") * smallest.optInt("height")) {
                smallest = r;
            }
            if (maxSize.fits(r.optInt("width"), r.optInt("height"))
                    && (best == null || area > best.optInt("width") * best.optInt("height"))) {
                best = r;
            }
        }
        JSONObject chosen = best != null ? best : smallest;
        return chosen != null ? chosen.optString("url", null) : null;
    }
}
