package unnamed;

import com.valteno.android.common.dates.WDTDate;

/**
 * What the media viewer shows of one item: its kind, image, video, title, and the label and date
 * of its line ("label at date"); link is what the play button opens.
 */
public class MediaDetails {

    public enum MediaType {
        IMAGE, ANIMATED_IMAGE, VIDEO
    }

    private final MediaType type;
    private final String imageUrl;
    private final String videoUrl;
    private final String title;
    public final String label;
    public final WDTDate date;

    public MediaDetails(MediaType type, String imageUrl, String videoUrl, String title) {
        this(type, imageUrl, videoUrl, title, null, null);
    }

    public MediaDetails(MediaType type, String imageUrl, String videoUrl, String title, String label, WDTDate date) {
        this.type = type;
        this.imageUrl = imageUrl;
        this.videoUrl = videoUrl;
        this.title = title;
        this.label = label;
        this.date = date;
    }

    public MediaType getType() {
        return type;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return type == MediaType.IMAGE ? null : (videoUrl != null ? videoUrl : imageUrl);
    }
}
