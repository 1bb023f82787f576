/*
 * Renders a weather postcard into a Bitmap by drawing resource bitmaps and inflated, detached
 * views onto a Canvas. Each render stores width and height in inherited fields read by every
 * helper, then fills the background. It draws a full-size frame bitmap, then the icon,
 * temperature, location and date, and finally the footer of gradient, banner, tilted caption and
 * corner image. renderFromUri creates the bitmap and draws a URI image under everything, while
 * renderWithBackground paints over the caller's bitmap. No border pass follows, so the footer is
 * the top layer.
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

import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.whitelabel.R;

public class PostcardLayoutB extends PostcardLayout {

    public PostcardLayoutB(Context context, PostcardData data) {
        super(context, data);
    }

    @Override
    public Bitmap renderWithBackground(Bitmap inBitmap, int width, int height, Bitmap cornerImage, Bitmap bottomBanner) {

        // Set before any drawing, since every helper reads these fields rather than the bitmap's
        // own size.
        this.width = width;
        this.height = height;

        Context context = contextRef.get();
        if (context == null) {
            // No context means no inflater, so the method draws nothing and returns null.
            return null;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Get a bitmap canvas we can draw on
        // Draws into the caller's bitmap, which Canvas requires to be mutable.
        Canvas canvas = new Canvas(inBitmap);

        // Draw black background
        android.graphics.Paint pbg = new android.graphics.Paint();
        pbg.setColor(Color.BLACK); // hard-coded value
        canvas.drawRect(0, 0, this.width, this.height, pbg);

        // Draw layout contents, front to back
        drawLayers(inflater, canvas);
        // As in renderFromUri, the footer stays above the frame drawn in drawLayers.
        drawFooter(inflater, canvas, cornerImage, bottomBanner);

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
        Bitmap bitmap = ImageUtils.createBitmap(this.width, this.height);
        // If ImageUtils.createBitmap returns null, no drawing happens and null is returned.
        if (bitmap != null) {
            // Setup bitmap canvas
            Canvas canvas = new Canvas(bitmap);

            // Draw a solid red background, visible where the image fails to load
            android.graphics.Paint pbg = new android.graphics.Paint();
            pbg.setColor(0xffff0000); // hard-coded value
            canvas.drawRect(0, 0, this.width, this.height, pbg);

            // Draw layout contents, front to back
            // Draw background first
            drawBackgroundImage(context, inflater, canvas, imageUri);
            // The frame is the first of these layers, drawn over the URI image and under the text.
            drawLayers(inflater, canvas);
            drawFooter(inflater, canvas, cornerImage, bottomBanner);
        }

        return bitmap;
    }

    private void drawBackgroundImage(Context context, LayoutInflater inflater, Canvas canvas, String backgroundUri) {

        // Draw background, we have to constrain final image size to keep memory usage sane
        Bitmap srcBitmap = ImageUtils.loadUri(Uri.parse(backgroundUri), this.width, this.height);
        if (srcBitmap != null) {
            Rect srcRect = ImageUtils.getFullRect(srcBitmap);
            RectF dstRect = new RectF(0, 0, this.width, this.height);
            // The rectangle from getAspectFillRect selects the part of the source that is
            // stretched over the whole card; the source bitmap is recycled once drawn.
            canvas.drawBitmap(srcBitmap, ImageUtils.getAspectFillRect(srcRect, this.width, this.height), dstRect, bitmapPaint);

            // Clean up bitmap
            srcBitmap.recycle();
        }
    }

    private void drawLayers(LayoutInflater inflater, Canvas canvas) {

        // The frame goes first so the icon and text layers draw on top of it.
        drawFrame(canvas);
        drawConditionsIcon(inflater, canvas);
        drawTemperature(inflater, canvas);
        drawLocationName(inflater,canvas);
        drawDateTime(inflater, canvas);
    }

    // ----------------------------------------------------------------------------------------------------
    // Background Frame
    // ----------------------------------------------------------------------------------------------------

    private void drawFrame(Canvas canvas) {
        int frameW = width;
        int frameH = height;
        // Loaded at the card's full size and stretched edge to edge.
        Bitmap frameBmp = ImageUtils.loadResource(R.drawable.postcard_2_frame, frameW, frameH);
        if (frameBmp != null) {
            RectF dstRect = new RectF(0, 0, frameW, frameH);
            Rect srcRect = ImageUtils.getFullRect(frameBmp);
            canvas.drawBitmap(frameBmp, srcRect, dstRect, bitmapPaint);
            frameBmp.recycle();
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // Internal Components
    // ----------------------------------------------------------------------------------------------------

    private void drawConditionsIcon(LayoutInflater inflater, Canvas canvas) {

        ImageView icon = (ImageView) inflater.inflate(com.go.abclocal.kfsn.android.weather.R.layout.postcard_b_conditionsicon,
                null);

        int resId = data.getConditionIcon();
        // A resource id of 0 skips the icon; otherwise a 640x640 card gets an 80x80 icon at (32,
        // 19).
        if (resId != 0) {
            icon.setImageResource(resId);

            int iconLeft = (int) (width * 0.05);
            int iconTop = (int) (height * 0.03);
            layoutView(icon, (int) (width * 0.125), (int) (height * 0.125));
            drawViewAt(icon, iconLeft, iconTop, canvas);
        }
    }

    private void drawTemperature(LayoutInflater inflater, Canvas canvas) {

        TextView temperature = (TextView) inflater.inflate(com.go.abclocal.kfsn.android.weather.R.layout.postcard_b_temperature,
                null);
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
        // The box width is the measured text plus 10 px, and its right edge sits 20 px inside the
        // card. Bounds width 90 on a 640-wide card gives tw = 100 and tx = 520, drawn flush with
        // the top edge.
        int tw = bounds.width() + deltaX;
        int th = (int) (height * 0.1875);
        int tx = width - tw - shiftX;
        int ty = 0;
        layoutView(temperature, tw, th);
        drawViewAt(temperature, tx, ty, canvas);
    }

    private void drawLocationName(LayoutInflater inflater, Canvas canvas) {

        TextView name = (TextView) inflater.inflate(com.go.abclocal.kfsn.android.weather.R.layout.postcard_b_locationname,
                null);
        name.setText(data.getLocationName());

        int nl = (int) (width * 0.2);
        int nt = (int) (height * 0.03);
        // The location name sits above the date in this design: its top is at 3% of the height, a
        // 320x41 box at (128, 19) on 640x640.
        layoutView(name, (int) (width * 0.5), (int) (height * 0.065));
        drawViewAt(name, nl, nt, canvas);
    }

    private void drawDateTime(LayoutInflater inflater, Canvas canvas) {

        TextView dateTime = (TextView) inflater.inflate(com.go.abclocal.kfsn.android.weather.R.layout.postcard_b_datetime,
                null);

        WDTDate now = WDTDate.now();
        DateFormatter fmt = new DateFormatter("LLLL d, yyyy h:mm a");
        String timeStr = fmt.format(now);
        dateTime.setText(timeStr);

        int dtl = (int) (width * 0.2);
        // The date sits below the location at 10% of the height: a 320x25 box at (128, 64) on
        // 640x640.
        int dtt = (int) (height * 0.1);
        layoutView(dateTime, (int) (width * 0.5), (int) (height * 0.04));
        drawViewAt(dateTime, dtl, dtt, canvas);
    }

    // ----------------------------------------------------------------------------------------------------
    // Footer
    // ----------------------------------------------------------------------------------------------------

    private void drawFooter(LayoutInflater inflater, Canvas canvas, Bitmap cornerImage, Bitmap bottomBanner) {
        // The banner must come before the caption and corner image, since drawBottomBanner sets
        // bannerHeight, which both read to stay above it.
        drawGradient(canvas);
        drawBottomBanner(canvas, bottomBanner);
        drawCaption(inflater, canvas);
        drawCornerImage(canvas, cornerImage);
    }

    private void drawGradient(Canvas canvas) {
        // Set the gradient bg height
        int gradH = (int) (height / 3.64);
        Bitmap gradientBmp = ImageUtils.loadResource(R.drawable.postcard_1_gradient, width, gradH);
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
            // Anchored bottom-left at its natural pixel size and not stretched to the card width.
            int bt = height - srcRect.height();
            int br = bl + srcRect.width();
            int bb = bt + srcRect.height();
            // Assigned only when a banner is passed; otherwise the later footer steps use the
            // value the field already had.
            bannerHeight = srcRect.height();
            Rect dstRect = new Rect(bl, bt, br, bb);
            canvas.drawBitmap(bottomBanner, srcRect, dstRect, bitmapPaint);
        }
    }

    private void drawCaption(LayoutInflater inflater, Canvas canvas) {
        String captionStr = data.getCaption();
        // A caption that StringUtil.isEmpty reports as empty skips the whole layer, rotation
        // included.
        if (!StringUtil.isEmpty(captionStr)){


            TextView caption = (TextView) inflater.inflate(com.go.abclocal.kfsn.android.weather.R.layout.postcard_b_caption,
                    null);

            caption.setText(captionStr);

            int captionMargin = (int) (width * 0.05);
            int cl = (int) (width * 0.28125);
            int cw = (int) (width * 0.71875);
            int ch = (int) (height * 0.2);
            int cr = cl + cw;
            // On 640x640 with a 60 px banner: the margin is 32, cb = 548 and ct = 420, so the box
            // is 460x128 at x = 180.
            int cb = height - captionMargin - bannerHeight;
            int ct = cb - ch;

            // Tilt the caption around its center
            canvas.save();
            // Rotates by -20 degrees around the box centre, (410, 484) in that example; save and
            // restore confine the rotation to the caption, so the corner image is drawn upright.
            canvas.rotate(-20, cl + (float) cw * 0.5f, ct + (float) ch * 0.5f);
            // cr - cl and cb - ct equal cw and ch, the same box the rotation is centred on.
            layoutView(caption, cr - cl, cb - ct);
            drawViewAt(caption, cl, ct, canvas);
            canvas.restore();
        }
    }

    private void drawCornerImage(Canvas canvas, Bitmap cornerImage){
        if (null != cornerImage){
            Rect srcRect = ImageUtils.getFullRect(cornerImage);
            // The source's height-to-width ratio keeps the image's proportions at a width of
            // 21.875% of the card.
            float imageHfactor = (float)srcRect.height()/(float)srcRect.width();
            int captionMargin = (int) (width * 0.05);
            int ciw = (int) (width * 0.21875);
            int cih = (int) (imageHfactor * ciw);
            int cil = (int) (width * 0.046875);
            int cib = height - captionMargin - bannerHeight;
            // The bottom lines up with the caption's unrotated bottom: a 200x100 source on 640x640
            // with a 60 px banner becomes 140x70 at (30, 478).
            int cit = cib - cih;
            Rect dstRect = new Rect(cil, cit, cil + ciw, cit + cih);
            canvas.drawBitmap(cornerImage, srcRect, dstRect, bitmapPaint);
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // Utility Methods
    // ----------------------------------------------------------------------------------------------------

    private void layoutView(View view, int width, int height){
        // Views inflated with a null parent lose their XML layout params, so the size is set
        // explicitly and forced with EXACTLY specs. Layout at the origin gives the detached view
        // bounds to draw into.
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private  void drawViewAt(View view, int x, int y, Canvas canvas){
        // Shifts the origin to (x, y) for the draw and undoes it afterwards, so the next layer
        // starts from the untranslated canvas; in drawCaption the shift happens inside the rotated
        // frame.
        canvas.translate(x, y);
        view.draw(canvas);
        canvas.translate(-x, -y);
    }
}
