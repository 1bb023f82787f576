package unnamed;

import java.util.ArrayList;

/**
 * A feed of pictures and videos that the media viewer can page through.
 */
public abstract class MediaSource extends SocialDataProvider<MediaItem> {

    protected MediaSource(String url) {
        super(url);
    }

    /** The items, null until the first load. */
    public ArrayList<MediaItem> getItems() {
        return items;
    }
}
