package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Makes the postcard picture in the style the app's config names under "postcardLayout": "B" for
 * PostcardLayoutB, anything else for PostcardLayoutA.
 */
public final class PostcardRenderer {

    private final PostcardLayout layout;

    private PostcardRenderer(PostcardLayout layout) {
        this.layout = layout;
    }

    public static PostcardRenderer create(Context context, PostcardData data) {
        String style = AppConfig.getInstance().getString("postcardLayout");
        PostcardLayout layout = "B".equals(style) ? new PostcardLayoutB(context, data) : new PostcardLayoutA(context, data);
        return new PostcardRenderer(layout);
    }

    /** Draws the postcard over the given mutable bitmap (no photo yet). */
    public Bitmap renderOnBitmap(Bitmap bitmap, int width, int height, Bitmap logo, Bitmap branding) {
        return layout.renderWithBackground(bitmap, width, height, logo, branding);
    }

    /** Draws the postcard over the photo at the URI. */
    public Bitmap renderFromUri(String uri, int width, int height, Bitmap logo, Bitmap branding) {
        return layout.renderFromUri(uri, width, height, logo, branding);
    }
}
