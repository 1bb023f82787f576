package unnamed;

import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.dates.WDTDate;


/**
 * A viewer's report of the journalist feed as the map shows it. Besides the fields the feed's
 * items carry ({"title", "primaryimage", "thumbnail", "video"}, see CellJournalistItem), a report
 * on the map has "latitude" and "longitude" (degrees), and may have "author" and "date"
 * (ISO 8601, e.g. "2026-12-16T19:30:00Z").
 */
public class SocialWeatherData {

    private final CellJournalistItem item;

    public SocialWeatherData(CellJournalistItem item) {
        this.item = item;
    }

    /** Null when the report has no place. */
    public LatLng getPosition() {
        try {
            return new LatLng(Double.parseDouble(item.getValue("latitude")), Double.parseDouble(item.getValue("longitude")));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    public String getTitle() {
        return item.getValue("title");
    }

    public String getAuthor() {
        return item.getValue("author");
    }

    public WDTDate getDate() {
        String date = item.getValue("date");
        return date != null ? WDTDate.parse(date, null) : null;
    }

    /** The thumbnail, else the photo. */
    public String getThumbnailUrl() {
        String thumbnail = item.getValue("thumbnail");
        return thumbnail != null ? thumbnail : getImageUrl();
    }

    public String getImageUrl() {
        return item.getValue("primaryimage");
    }

    public String getVideoUrl() {
        return item.getValue("video");
    }
}
