package com.valteno.android.whitelabel.fragments.map;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.valteno.android.whitelabel.R;

import unnamed.ResourceUtil;

/**
 * Slide-up panel holding the overlays list. Tapping a row closes the panel and reports that row's
 * overlay key.
 */
public class WHTWeatherOverlaysPanel extends LinearLayout implements AdapterView.OnItemClickListener {
    /**
     * Interface with caller to report they have selected a different overlay
     */
    public static interface OverlayChangeListener {
        public void onOverlaySelected(final String overlayCode);
    }

    private int animationDuration = 200; // milliseconds
    private WHTWeatherOverlaysListView overlaysList;
    private boolean panelOpen = false;
    private OverlayChangeListener overlayChangedListener = null;

    public WHTWeatherOverlaysPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Load custom attributes
        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.WHTWeatherOverlaysPanel, 0, 0);
        // Index 0 is the first attribute of the styleable. It keeps 200 ms when the attribute is
        // absent.
        this.animationDuration = typedArray.getInt(0, this.animationDuration);

        typedArray.recycle();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Find overlays list view
        this.overlaysList = (WHTWeatherOverlaysListView) this.findViewById(com.go.abclocal.kfsn.android.weather.R.id.weatherOverlaysList);
    }

    /**
     * Reloads the list on every call, so the ops setting is read again. Then it marks the overlay
     * and attaches the click listener.
     */
    public void showOverlay(final Context context, final String overlayCode) {
        
        //Load the overlay list
        this.overlaysList.loadOverlays(context);

        // Inform the view which overlay is selected
        this.overlaysList.setCheckedItem(overlayCode);

        // Add item selection listener
        this.overlaysList.setOnItemClickListener(this);
    }

    /**
     * Set listener to be informed of overlay selection changes.
     * 
     * @param listener Listener to be informed of overlay selection changes
     */
    public void setOnOverlayChangedListener(final OverlayChangeListener listener) {
        this.overlayChangedListener = listener;
    }

    /**
     * Toggle the slide-up state of the overlay panel. If the panel is not visible, it will become
     * visible. If the panel is already visible, it will be hidden.
     */
    public void togglePanel() {

        // panelOpen records the intended state and flips before the animation, not when the
        // animation finishes.
        this.panelOpen = !this.panelOpen;

        TranslateAnimation animation = null;
        if (this.panelOpen) {
            this.setVisibility(View.VISIBLE);
            // The slide offset is the layout height, so a fixed pixel height is expected. A height
            // of 300 slides in from 300px below.
            animation =
                    new TranslateAnimation(0, 0, this.getLayoutParams().height, 0);
        } else {
            animation =
                    new TranslateAnimation(0, 0, 0, this.getLayoutParams().height);

            // Listener hides panel view after animation is finished.
            animation.setAnimationListener(this.hideAfterAnimation);
        }
        animation.setDuration(this.animationDuration);
        animation.setInterpolator(new AccelerateInterpolator(1.0f));
        this.startAnimation(animation);
    }

    /**
     * Listener handles hiding the panel after its hide animation.
     */
    Animation.AnimationListener hideAfterAnimation = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(final Animation animation) {
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            WHTWeatherOverlaysPanel.this.setVisibility(View.GONE);
        }
    };

    /**
     * Get the resource id of the color legend corresponding to the overlay.
     * 
     * @param overlayKey String identifying the overlay product
     * @return Resource id of the legend or zero is no legend is found.
     */
    public int getColorLegendResId(final String overlayKey) {
        // The name is built from the key. Key "abc" looks up "legend_abc_colors".
        return ResourceUtil.getResId(String.format("legend_%s_colors", overlayKey));
    }

    /**
     * Get the resource id of the text legend corresponding to the overlay.
     * 
     * @param overlayKey String identifying the overlay product
     * @return Resource id of the legend or zero is no legend is found.
     */
    public int getTextLegendResId(final String overlayKey) {
        // Key "abc" looks up "legend_abc_text".
        return ResourceUtil.getResId(String.format("legend_%s_text", overlayKey));
    }

    /**
     * Indicates if a legend exists for the overlay
     * 
     * @param overlayKey Key identifying the overlay whose files will be checked for
     * @return True if a legend exists, false if it does not
     */
    public boolean hasLegend(final String overlayKey) {
        // Both image lookups must resolve to non-zero ids.
        boolean hasColorsLegend = true;
        boolean hasTextLegend = true;

        // Check for hasLegend image resources
        if (this.getColorLegendResId(overlayKey) == 0) {
            hasColorsLegend = false;
        }
        if (this.getTextLegendResId(overlayKey) == 0) {
            hasTextLegend = false;
        }

        // Must have both legend images to have a legend
        return hasColorsLegend && hasTextLegend;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        // Close panel and call OverlayChangedListener with currently selected overlay
        this.togglePanel();
        if (this.overlayChangedListener != null) {
            final WHTWeatherOverlaysListView list =
                    (WHTWeatherOverlaysListView) this.findViewById(com.go.abclocal.kfsn.android.weather.R.id.weatherOverlaysList);
            // The position maps to a key through the list's parallel label and key lists.
            this.overlayChangedListener.onOverlaySelected(list.getOverlayKey(position));
        }
    }

    
}
