package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valteno.android.common.application.WDTBaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmaps: capture a view, load and scale images, draw, compress, and share a picture.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    private static Context context() {
        return WDTBaseApplication.getInstance();
    }

    /** A new ARGB_8888 bitmap, or null when it cannot be made. */
    public static Bitmap createBitmap(int width, int height) {
        return createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** A new bitmap, or null when the size is not positive or memory runs out. */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** A picture of the view as it is drawn now (at least 1x1). */
    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The picture an ImageView shows: its bitmap, or its drawable drawn at the view's size. */
    public static Bitmap getBitmap(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return captureView(imageView);
    }

    /**
     * Draws the view onto the canvas at its place on the screen, relative to the screen position
     * origin (x, y) of the canvas. A null view draws nothing.
     */
    public static void drawViewOnCanvas(Canvas canvas, View view, int[] origin) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        canvas.save();
        canvas.translate(location[0] - origin[0], location[1] - origin[1]);
        view.draw(canvas);
        canvas.restore();
    }

    /** The bitmap's bytes in the format, or null when it cannot be written. */
    public static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        return bitmap.compress(format, quality, out) ? out.toByteArray() : null;
    }

    /** The whole bitmap as a rectangle. */
    public static Rect getFullRect(Bitmap bitmap) {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * The centred part of src that has the aspect of width x height, so that drawing it there
     * fills the target without stretching.
     */
    public static Rect getAspectFillRect(Rect src, int width, int height) {
        float targetAspect = (float) width / height;
        float srcAspect = (float) src.width() / src.height();
        Rect rect = new Rect(src);
        if (srcAspect > targetAspect) {
            int w = Math.round(src.height() * targetAspect);
            rect.left = src.left + (src.width() - w) / 2;
            rect.right = rect.left + w;
        } else {
            int h = Math.round(src.width() / targetAspect);
            rect.top = src.top + (src.height() - h) / 2;
            rect.bottom = rect.top + h;
        }
        return rect;
    }

    /**
     * The image at the uri, decoded at the smallest power-of-two reduction that still covers
     * width x height; null when it cannot be read.
     */
    public static Bitmap loadUri(Uri uri, int width, int height) {
        ContentResolver resolver = context().getContentResolver();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = resolver.openInputStream(uri);
            try {
                BitmapFactory.decodeStream(in, null, bounds);
            } finally {
                in.close();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
            in = resolver.openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static int sampleSize(int srcWidth, int srcHeight, int width, int height) {
        int sample = 1;
        if (width > 0 && height > 0) {
            while (srcWidth / (sample * 2) >= width && srcHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        return sample;
    }

    /** The drawable resource as a bitmap of width x height; its own size when either is 0. */
    public static Bitmap loadResource(int resId, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(context().getResources(), resId);
        if (bitmap == null) {
            Drawable drawable = ResourceUtil.getDrawable(resId);
            if (drawable == null) {
                return null;
            }
            int w = width > 0 ? width : Math.max(1, drawable.getIntrinsicWidth());
            int h = height > 0 ? height : Math.max(1, drawable.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(bitmap));
        }
        if (width > 0 && height > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }

    /** Shows the drawable resource turned by the degrees (clockwise). */
    public static void setRotatedImage(ImageView imageView, int resId, float degrees) {
        imageView.setImageResource(resId);
        imageView.setRotation(degrees);
    }

    /**
     * Tints the drawable with the colour (e.g. -1 for white); in a LayerDrawable only the layer at
     * the index.
     */
    public static void tintDrawable(Drawable drawable, int color, int layer) {
        if (drawable == null) {
            return;
        }
        Drawable target = drawable;
        if (drawable instanceof LayerDrawable && layer < ((LayerDrawable) drawable).getNumberOfLayers()) {
            target = ((LayerDrawable) drawable).getDrawable(layer);
        }
        target.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** Tints every compound drawable of the text view with the colour. */
    public static void tintDrawables(TextView textView, int color) {
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Shares the picture with a title (the subject) and a text through the system's share chooser.
     */
    public static void shareImage(Context context, Bitmap bitmap, String title, String body) {
        Uri uri = saveForSharing(context, bitmap, title, body);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent chooser = Intent.createChooser(intent, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    // The picture in the media store, else in a file of the app's cache; null when neither works.
    private static Uri saveForSharing(Context context, Bitmap bitmap, String title, String body) {
        try {
            String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, body);
            if (url != null) {
                return Uri.parse(url);
            }
        } catch (RuntimeException e) {
            // no media store here: use the cache file below
        }
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File file = new File(dir, "share.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            return null;
        }
    }
}
