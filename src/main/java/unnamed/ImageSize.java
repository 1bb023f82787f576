package unnamed;

/**
 * The largest size, in pixels, that a picture or video asked of a post may have.
 */
public class ImageSize {

    public final float width;
    public final float height;

    public ImageSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** True when a rendition of that size fits within this one. */
    public boolean fits(float otherWidth, float otherHeight) {
        return otherWidth <= width && otherHeight <= height;
    }
}
