package unnamed;

import com.valteno.android.common.dates.WDTDate;

import org.json.JSONObject;

/**
 * One photo or video sent in to a cell journalist feed (see CellJournalistFeed):
 * {"title", "author", "date" (ISO 8601), "primaryimage" (the photo), "thumbnail",
 *  "video" (absent for a photo), "latitude", "longitude"}. getValue reads any of its fields.
 */
public class CellJournalistItem implements MediaItem {

    private final JSONObject json;

    public CellJournalistItem(JSONObject json) {
        this.json = json;
    }

    /** The field's text, or null when the item has none. */
    public String getValue(String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    @Override
    public MediaDetails getDetails() {
        String video = getValue("video");
        return new MediaDetails(video != null ? MediaDetails.MediaType.VIDEO : MediaDetails.MediaType.IMAGE,
                getValue("primaryimage"), video, getValue("title"), getValue("author"),
                WDTDate.parse(getValue("date"), null));
    }
}
