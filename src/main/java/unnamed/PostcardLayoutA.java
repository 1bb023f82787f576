/*
 * Renders a weather postcard into a Bitmap by drawing inflated, detached views and resource
 * bitmaps onto a Canvas. Both render methods first store width and height in inherited fields that
 * every draw helper reads. They then paint a solid background, the header layers, the footer of
 * gradient, banner, caption and corner image, and last a full-size border. renderFromUri creates a
 * new bitmap and draws a URI image under everything, while renderWithBackground paints over the
 * caller's bitmap. Positions and sizes are fractions of width and height, so the layout scales
 * with the output size.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;

public class PostcardLayoutA extends PostcardLayout {

    // Constructor
    // --------------------------

    public PostcardLayoutA(Context context, PostcardData data) {
        super(context, data);
    }

    @Override
    public Bitmap renderWithBackground(Bitmap inBitmap, int width, int height, Bitmap cornerImage, Bitmap bottomBanner) {

        // Stored before anything else because every draw helper reads these fields; the caller's
        // bitmap size is not consulted.
        this.width = width;
        this.height = height;

        Context context = contextRef.get();
        if (context == null) {
            // Without a context there is no inflater, so nothing is drawn and null is returned.
            return null;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Get a bitmap canvas we can draw on
        // Draws into the caller's bitmap and returns that same object. Canvas requires the bitmap
        // to be mutable.
        Canvas canvas = new Canvas(inBitmap);

        // Draw black background
        Paint pbg = new Paint();
        pbg.setColor(Color.BLACK); // hard-coded value
        canvas.drawRect(0, 0, this.width, this.height, pbg);

        drawLayers(inflater, canvas);
        // The footer follows the layers, so the gradient, caption and corner image cover header
        // content wherever they overlap.
        drawFooter(inflater, canvas, cornerImage, bottomBanner);

        // Draw border last so it overlays everything else
        drawBorder(canvas);

        return inBitmap;
    }

    @Override
    public Bitmap renderFromUri(String imageUri, int width, int height, Bitmap cornerImage, Bitmap bottomBanner) {

        this.width = width;
        this.height = height;

        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Get a bitmap canvas we can draw on
        Bitmap bitmap = ImageUtils.createBitmap(width, height);
        // If ImageUtils.createBitmap returns null, no drawing happens and null is returned.
        if (bitmap != null) {
            // Setup bitmap canvas
            Canvas canvas = new Canvas(bitmap);

            // Draw a solid red background, visible where the image fails to load
            Paint pbg = new Paint();
            pbg.setColor(0xffff0000); // hard-coded value
            canvas.drawRect(0, 0, this.width, this.height, pbg);


            // Draw layout contents, front to back
            // Draw background first
            drawBackgroundImage(context, inflater, canvas, imageUri);
            drawLayers(inflater, canvas);
            drawFooter(inflater, canvas, cornerImage, bottomBanner);

            // Draw border last so it overlays everything else
            drawBorder(canvas);
        }

        return bitmap;
    }

    private void drawBackgroundImage(Context context, LayoutInflater inflater, Canvas canvas, String backgroundUri) {

        // Draw background, we have to constrain final image size to keep memory usage sane
        Bitmap srcBitmap = ImageUtils.loadUri(Uri.parse(backgroundUri), width, height);
        if (srcBitmap != null) {
            Rect srcRect = ImageUtils.getFullRect(srcBitmap);
            RectF dstRect = new RectF(0, 0, width, height);
            // The source rectangle from getAspectFillRect is scaled into the full width-by-height
            // destination; the source bitmap is recycled right after, so it must not be kept.
            canvas.drawBitmap(srcBitmap, ImageUtils.getAspectFillRect(srcRect, width, height), dstRect, bitmapPaint);

            // Clean up bitmap
            srcBitmap.recycle();
        }
    }

    /**
     * Layers draw in call order, so later ones cover earlier ones; the header strip goes first as
     * the backdrop.
     */
    private void drawLayers(LayoutInflater inflater, Canvas canvas) {

        drawHeaderBackground(inflater, canvas);
        drawConditionsIcon(inflater, canvas);
        drawTemperature(inflater, canvas);
        drawDateTime(inflater, canvas);
        drawGreeting(inflater, canvas);
        drawLocationName(inflater, canvas);
    }

    // ------------------------------------------------------------------------
    // Layers
    // ------------------------------------------------------------------------

    private void drawHeaderBackground(LayoutInflater inflater, Canvas canvas) {

        ImageView headerBg = (ImageView) inflater.inflate(R.layout.postcard_a_headerbg, null);
        // Full width by 15.625% of the height: a 640x640 card gets a 640x100 strip at the top.
        layoutView(headerBg, width, (int) (height * 0.15625));
        drawViewAt(headerBg, 0, 0, canvas);
    }

    private void drawConditionsIcon(LayoutInflater inflater, Canvas canvas) {

        ImageView icon = (ImageView) inflater.inflate(R.layout.postcard_a_conditionsicon, null);
        int resId = data.getConditionIcon();
        // A resource id of 0 skips the icon layer entirely.
        if (resId != 0) {
            icon.setImageResource(resId);

            int iconLeft = (int) (width * 0.05);
            int iconTop = (int) (height * 0.03);
            // The icon box is 12.5% of each dimension, offset 5% across and 3% down: on 640x640
            // that is 80x80 at (32, 19).
            layoutView(icon, (int) (width * 0.125), (int) (height * 0.125));
            drawViewAt(icon, iconLeft, iconTop, canvas);
        }
    }

    private void drawTemperature(LayoutInflater inflater, Canvas canvas) {

        TextView temperature = (TextView) inflater.inflate(R.layout.postcard_a_temperature, null);
        final int deltaX = 10;
        final int shiftX = 20;
        // toString requires getTemperature to return non-null; the next line appends one extra
        // character after the text.
        String text = data.getTemperature().toString()+"";
        String temperatureText = text.concat("" + (char) 0x00B0);
        temperature.setText(temperatureText);
        Paint paint = temperature.getPaint();
        Rect bounds = new Rect();
        paint.getTextBounds(temperatureText, 0, temperatureText.length(), bounds);
        // The box hugs the measured text plus 10 px, with its right edge 20 px inside the card:
        // bounds width 90 on a 640-wide card gives tw = 100 and tx = 520, with ty = 11.
        int tw = bounds.width() + deltaX;
        int th = (int) (height * 0.1875);
        int tx = width - tw - shiftX;
        int ty = (int) (height * 0.018);
        layoutView(temperature, tw, th);
        drawViewAt(temperature, tx, ty, canvas);
    }

    private void drawDateTime(LayoutInflater inflater, Canvas canvas) {

        TextView dateTime = (TextView) inflater.inflate(R.layout.postcard_a_datetime, null);

        WDTDate now = WDTDate.now();
        // The time is taken at render, so each card shows when it was drawn.
        DateFormatter fmt = new DateFormatter("LLLL d, yyyy h:mm a");
        String timeStr = fmt.format(now);
        dateTime.setText(timeStr);

        int dtl = (int) (width * 0.2);
        int dtt = (int) (height * 0.03);
        // On 640x640 this is a 320x19 box at (128, 19); the greeting and location name share its
        // left edge below it.
        layoutView(dateTime, (int) (width * 0.5), (int) (height * 0.03));
        drawViewAt(dateTime, dtl, dtt, canvas);
    }

    private void drawGreeting(LayoutInflater inflater, Canvas canvas) {

        TextView greeting = (TextView) inflater.inflate(R.layout.postcard_a_greetingsfrom, null);
        // No text is set on this view, so what it shows comes from the layout.
        int gl = (int) (width * 0.2);
        int gt = (int) (height * 0.058);
        layoutView(greeting, (int) (width * 0.5), (int) (height * 0.05));
        drawViewAt(greeting, gl, gt, canvas);
    }

    private void drawLocationName(LayoutInflater inflater, Canvas canvas) {

        TextView name = (TextView) inflater.inflate(R.layout.postcard_a_locationname, null);
        name.setText(data.getLocationName());

        // The top is at 10% of the height, below the greeting at 5.8%: 64 versus 37 on a 640-high
        // card.
        int nl = (int) (width * 0.2);
        int nt = (int) (height * 0.1);
        layoutView(name, (int) (width * 0.5), (int) (height * 0.05));
        drawViewAt(name, nl, nt, canvas);
    }

    // ------------------------------------------------------------------------
    // Footer
    // ------------------------------------------------------------------------

    private void drawFooter(LayoutInflater inflater, Canvas canvas, Bitmap cornerImage, Bitmap bottomBanner) {
        // drawBottomBanner must run before drawCaption and drawCornerImage, because it sets
        // bannerHeight, which both use to sit above the banner.
        drawGradient(canvas);
        drawBottomBanner(canvas, bottomBanner);
        drawCaption(inflater, canvas);
        drawCornerImage(canvas, cornerImage);
    }

    private void drawGradient(Canvas canvas) {
        // Set the gradient bg height
        int gradH = (int) (height / 3.64);
        Bitmap gradientBmp = ImageUtils.loadResource(com.valteno.android.whitelabel.R.drawable.postcard_1_gradient, width, gradH);
        if(null != gradientBmp){
            int gl = 0;
            int gt = height - gradH;
            int gr = gl + width;
            int gb = gt + gradH;
            RectF dstRect = new RectF(gl, gt, gr, gb);
            Rect srcRect = ImageUtils.getFullRect(gradientBmp);
            canvas.drawBitmap(gradientBmp, srcRect, dstRect, bitmapPaint);
            gradientBmp.recycle();
        }
    }

    private void drawBottomBanner(Canvas canvas, Bitmap bottomBanner){
        if (null != bottomBanner){
            Rect srcRect = ImageUtils.getFullRect(bottomBanner);
            int bl = 0;
            // The banner is drawn at its own pixel size, anchored bottom-left, and is not scaled
            // to the card width.
            int bt = height - srcRect.height();
            int br = bl + srcRect.width();
            int bb = bt + srcRect.height();
            // This file assigns bannerHeight only here; without a banner, the caption and corner
            // image use whatever value the field already holds.
            bannerHeight = srcRect.height();
            Rect dstRect = new Rect(bl, bt, br, bb);
            canvas.drawBitmap(bottomBanner, srcRect, dstRect, bitmapPaint);
        }
    }

    private void drawCaption(LayoutInflater inflater, Canvas canvas) {

        TextView caption = (TextView) inflater.inflate(R.layout.postcard_a_caption, null);

        caption.setText(data.getCaption());
        int captionMargin = (int) (width * 0.05);
        int cl = (int) (width * 0.28125);
        int cw = (int) (width * 0.71875);
        int ch = (int) (height * 0.2);
        // The caption's bottom sits a margin of 5% of the width above the banner. On 640x640 with
        // a 60 px banner, cb = 640 - 32 - 60 = 548 and ct = 420, giving a 460x128 box at x = 180.
        int cb = height - captionMargin - bannerHeight;
        int ct = cb - ch;

        layoutView(caption, cw, ch);
        drawViewAt(caption, cl, ct, canvas);
    }

    private void drawCornerImage(Canvas canvas, Bitmap cornerImage){
        if (null != cornerImage){
            Rect srcRect = ImageUtils.getFullRect(cornerImage);
            // This height-to-width ratio keeps the corner image's proportions at a fixed width of
            // 21.875% of the card.
            float imageHfactor = (float)srcRect.height()/(float)srcRect.width();
            int captionMargin = (int) (width * 0.05);
            int ciw = (int) (width * 0.21875);
            int cih = (int) (imageHfactor * ciw);
            int cil = (int) (width * 0.046875);
            int cib = height - captionMargin - bannerHeight;
            // The image's bottom lines up with the caption's bottom: a 200x100 source on 640x640
            // with a 60 px banner becomes 140x70 at (30, 478).
            int cit = cib - cih;
            Rect dstRect = new Rect(cil, cit, cil + ciw, cit + cih);
            canvas.drawBitmap(cornerImage, srcRect, dstRect, bitmapPaint);
        }
    }


    // ------------------------------------------------------------------------
    // Border
    // ------------------------------------------------------------------------

    private void drawBorder(Canvas canvas) {

        int borderWidth = width;
        int borderHeight = height;
        // Loaded at full card size and stretched over the whole canvas after every other layer.
        Bitmap borderBmp = ImageUtils.loadResource(com.valteno.android.whitelabel.R.drawable.postcard_1_border, borderWidth, borderHeight);
        if (borderBmp != null) {
            RectF dstRect = new RectF(0, 0, borderWidth, borderHeight);
            Rect srcRect = ImageUtils.getFullRect(borderBmp);
            canvas.drawBitmap(borderBmp, srcRect, dstRect, bitmapPaint);

            // Clean up temporary bitmap
            borderBmp.recycle();
        }
    }

    // ------------------------------------------------------------------------
    // Utility Methods
    // ------------------------------------------------------------------------

    private void layoutView(View view, int width, int height) {
        // Inflating with a null parent drops the XML layout params. Explicit params and EXACTLY
        // specs force the requested size, and layout at the origin gives the detached view bounds
        // to draw into.
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private void drawViewAt(View view, int x, int y, Canvas canvas) {

        // Translating, drawing and translating back places a view laid out at (0, 0) at (x, y),
        // leaving the canvas transform unchanged for the next layer.
        canvas.translate(x, y);
        view.draw(canvas);
        canvas.translate(-x, -y);
    }
}
