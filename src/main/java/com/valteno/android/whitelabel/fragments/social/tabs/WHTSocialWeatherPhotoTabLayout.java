/*
 * Keeps the photo preview square and centred. After the usual RelativeLayout pass, the child with
 * id photoPreview is laid out again as the largest square that fits within this layout's own
 * bounds. init does nothing.
 */
package com.valteno.android.whitelabel.fragments.social.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.go.abclocal.kfsn.android.weather.R;

public class WHTSocialWeatherPhotoTabLayout extends RelativeLayout {

    public WHTSocialWeatherPhotoTabLayout(Context context) {
        super(context);
        init(context);
    }

    public WHTSocialWeatherPhotoTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WHTSocialWeatherPhotoTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Keep square photo preview area
        final View photoPreview = findViewById(R.id.photoPreview);
        final int w = r - l;
        final int h = b - t;
        // Example: a layout 1080 wide and 1500 tall gives size 1080, startX 0 and startY (1500 -
        // 1080) / 2 = 210. The preview then spans 0 to 1080 across and 210 to 1290 down.
        final int size = w < h ? w : h;
        final int startY = (h - size) / 2;
        final int startX = (w - size) / 2;

        // Runs after super.onLayout, so this placement replaces the one RelativeLayout gave the
        // preview.
        photoPreview.layout(startX, startY, startX + size, startY + size);
    }
}
