/*
 * Reads one Facebook post from its JSON once, into final fields that the getters return.
 */
package unnamed;

import org.json.JSONObject;

import java.util.Date;

/**
 * One post of a Facebook feed (see FacebookFeed):
 * {"url", "userName", "avatarUrl", "text", "date" (ms since 1970), "likeCount", "imageUrl"}.
 */
public class FacebookPost {

    private final String url;
    private final String userName;
    private final String avatarUrl;
    private final String text;
    private final Date date;
    private final int likeCount;
    private final String imageUrl;

    public FacebookPost(JSONObject json) {
        // A missing string key gives null rather than empty text, so callers must check these
        // strings.
        url = json.optString("url", null);
        userName = json.optString("userName", null);
        avatarUrl = json.optString("avatarUrl", null);
        text = json.optString("text", null);
        // A missing or non-numeric "date" gives 0, so the post gets the epoch instead of null.
        date = new Date(json.optLong("date"));
        // Defaults to 0 when "likeCount" is missing.
        likeCount = json.optInt("likeCount");
        imageUrl = json.optString("imageUrl", null);
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        // The stored Date is returned itself, and Date is mutable, so a caller's change alters
        // this post.
        return date;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
