package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;

import java.lang.ref.WeakReference;

/**
 * Base of the postcard styles. A style draws the postcard's data over a background, either a
 * bitmap given by the caller or a photo read from a URI, with an optional corner image (station
 * logo) and bottom banner (branding).
 */
public abstract class PostcardLayout {

    protected final WeakReference<Context> contextRef;
    protected final PostcardData data;
    protected final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    // Size of the current render
    protected int width;
    protected int height;

    // Height of the bottom banner of the last render, 0 until one is drawn
    protected int bannerHeight;

    public PostcardLayout(Context context, PostcardData data) {
        this.contextRef = new WeakReference<>(context);
        this.data = data;
    }

    /** Draws the postcard into the given mutable bitmap and returns it. */
    public abstract Bitmap renderWithBackground(Bitmap inBitmap, int width, int height, Bitmap cornerImage, Bitmap bottomBanner);

    /** Draws the postcard over the photo at the URI into a new bitmap. */
    public abstract Bitmap renderFromUri(String imageUri, int width, int height, Bitmap cornerImage, Bitmap bottomBanner);
}
