package unnamed;

/**
 * An item the media viewer or video player can show.
 */
public interface MediaItem {

    MediaDetails getDetails();

    default MediaDetails.MediaType getType() {
        return getDetails().getType();
    }

    /** The video for a video, else the image. */
    default String getUrl() {
        MediaDetails details = getDetails();
        return details.getType() == MediaDetails.MediaType.VIDEO ? details.getVideoUrl() : details.getImageUrl();
    }
}
