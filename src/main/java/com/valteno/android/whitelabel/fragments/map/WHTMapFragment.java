/*
 * Adds a weather overlay picker, an overlay legend, a locate toggle and snapshot sharing to the
 * map from AbstractMapFragment. onCreateView finds the legend views, the WHTWeatherOverlaysPanel
 * and the layers button. onActivityCreated picks the starting overlay and sends it through
 * overlayChangeListener, the same path a tap in the panel takes. That listener records the new
 * overlayType, updates and toggles the legend, refreshes the map overlays when the type changed,
 * and shows or clears the ops overlays. The toolbar buttons open the panel, center the map on the
 * current location, or share a snapshot with the legends drawn onto it.
 */
package com.valteno.android.whitelabel.fragments.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.gui.WDTImageToggleButton;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.application.WHTApplication;

import java.util.Locale;

import unnamed.AppConfig;
import unnamed.AppConfig2;
import unnamed.DebugLog;
import unnamed.ImageUtils;
import unnamed.PushMessage;
import unnamed.StringUtil;

public class WHTMapFragment extends AbstractMapFragment implements Animation.AnimationListener {
    /**
     * Base layer legend; its text is made black, its top sets the map padding, and it is drawn
     * into shared snapshots.
     */
    protected ViewGroup baseLegendContainer;
    /**
     * Overlay legend with a color image and a text image; hidden when the chosen overlay lacks
     * either one.
     */
    private View overlayLegend;
    private WHTWeatherOverlaysPanel overlaysPanel;

    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    /**
     * Flipped on every toggleLegend call, including the one each overlay change makes.
     */
    private boolean legendVisible;
    private WDTImageToggleButton layersButton;

    /**
     * Whether the my-location layer is on; starts off and is flipped by the locate button.
     */
    private boolean locateEnabled = false;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        final View v = super.onCreateView(inflater, container, savedInstanceState);

        // Find legend containers
        this.baseLegendContainer = (ViewGroup) v.findViewById(R.id.baseLayerLegend);
        this.overlayLegend = v.findViewById(R.id.overlayLegend);

        this.overlaysPanel = (WHTWeatherOverlaysPanel) v.findViewById(R.id.overlaysListPanel);

        this.layersButton = (WDTImageToggleButton) v.findViewById(R.id.layersButton);
        // The button is still looked up and wired in setupToggleButtons, so it is hidden and
        // shrunk here rather than taken out of the layout.
        if (!AppConfig2.getInstance().isLayersEnabled()) {
            this.layersButton.setVisibility(View.INVISIBLE);

            // If layers button is invisible, take up 0dp width
            ViewGroup.LayoutParams lp = this.layersButton.getLayoutParams();
            lp.width = 0;
        }

        return v;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_radar;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup legend structure
        this.legendVisible = false;

        // Make text black
        this.setTextColorRecursive(this.baseLegendContainer, Color.BLACK);

        // Show legends UI
        if (this.overlayLegend != null) {
            this.overlayLegend.setVisibility(View.VISIBLE);

            // Loads the overlay list and checks the default overlay before the actual starting
            // overlay is chosen below.
            this.overlaysPanel.showOverlay(this.getActivity(), this.getString(R.string.defaultWeatherOverlay));
            this.overlaysPanel.setOnOverlayChangedListener(this.overlayChangeListener);

            // Starting overlay: baseProductId when layers are on and it has text, otherwise
            // getOverlayProduct(); with layers off it is always overlaynone. For example, layers
            // on with an empty baseProductId keeps getOverlayProduct().
            String overlayKey = this.getOverlayProduct();
            if (AppConfig2.getInstance().isLayersEnabled()) {
                // Check if has text

                if (StringUtil.hasText(this.baseProductId)) {
                    overlayKey = this.baseProductId;
                }
            } else {
                overlayKey = "overlaynone"; // No overlays

            }

            // An empty key leaves the default overlay checked in the panel.
            if (StringUtil.hasText(overlayKey)) {
                this.overlaysPanel.showOverlay(this.getActivity(), overlayKey);
            }

            // Runs the same handler as a panel tap, so the starting overlay sets overlayType, the
            // legend and the map overlays in the same way.
            this.overlayChangeListener.onOverlaySelected(overlayKey);

            // The overlaynone choice always leaves the overlay legend hidden.
            if (overlayKey.equals("overlaynone")) {
                this.overlayLegend.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected int getMapPadding() {
        // Make space for legend at bottom, if showing
        return this.mapView.getHeight() - this.baseLegendContainer.getTop();
    }

    /**
     * Flips legendVisible, then fades the overlay legend in or out only when the current
     * overlayType has both legend images; otherwise only the flag changes. A fade-out sets the
     * legend GONE when it ends, in onAnimationEnd.
     */
    private void toggleLegend() {
        this.legendVisible = !this.legendVisible;

        if (this.overlaysPanel.hasLegend(this.overlayType)) {
            if (this.legendVisible) {
                this.overlayLegend.setVisibility(View.VISIBLE);
                this.fadeInAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fadein_maplegend);
                // The fragment listens to its own animations so onAnimationEnd can tell the
                // fade-in from the fade-out by identity.
                this.fadeInAnimation.setAnimationListener(this);
                this.overlayLegend.startAnimation(this.fadeInAnimation);
            } else {
                this.fadeOutAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fadeout_maplegend);
                this.fadeOutAnimation.setAnimationListener(this);
                this.overlayLegend.startAnimation(this.fadeOutAnimation);
            }
        }
    }

    @Override
    public void onAnimationStart(final Animation animation) {
        // do nothing
    }

    @Override
    public void onAnimationEnd(final Animation animation) {

        // Compares by identity with the stored animations; each field is nulled once its animation
        // ends, and only a finished fade-out hides the legend.
        if (animation == this.fadeInAnimation) {
            this.fadeInAnimation = null;
        } else if (animation == this.fadeOutAnimation) {
            this.fadeOutAnimation = null;
            this.overlayLegend.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
        // do nothing
    }

    /**
     * Looks up the color and text legend images named after the overlay key and shows the legend
     * only if both exist. A lookup that throws leaves both ids at zero, so the legend is hidden
     * and its images are cleared.
     */
    private void updateLegendImages(final String overlayKey) {

        final ImageView overlayLegendColors =
                (ImageView) this.overlayLegend.findViewById(R.id.overlayLegend_colors);
        final ImageView overlayLegendText =
                (ImageView) this.overlayLegend.findViewById(R.id.overlayLegend_text);

        int colorsLegendResId = 0;
        int textLegendResId = 0;

        try {
            colorsLegendResId = this.overlaysPanel.getColorLegendResId(overlayKey);
            textLegendResId = this.overlaysPanel.getTextLegendResId(overlayKey);
        } catch (final IllegalArgumentException ex) {
            // legend stays hidden
        } catch (final OutOfMemoryError err) {
            // legend stays hidden
        }

        // Zero means no resource, so a key with a colors image but no text image counts as not
        // found.
        final boolean overlayLegendFound = (colorsLegendResId != 0) && (textLegendResId != 0);

        // If images found, show and set up legend
        if (overlayLegendFound) {
            this.overlayLegend.setVisibility(View.VISIBLE);
            overlayLegendColors.setImageResource(colorsLegendResId);
            overlayLegendText.setImageResource(textLegendResId);
            // make overlay text legend black
            overlayLegendText.setColorFilter(Color.BLACK);
        } else { // If overlay legend couldn't be found, hide it.
            this.overlayLegend.setVisibility(View.GONE);
            overlayLegendColors.setImageDrawable(null);
            overlayLegendText.setImageDrawable(null);
        }
    }

    /**
     * Walks the children from last to first, recursing into nested groups, and recolors every
     * TextView found at any depth.
     */
    public void setTextColorRecursive(final ViewGroup parent, final int color) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            final View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                // recursive call
                this.setTextColorRecursive((ViewGroup) child, color);
            } else if (child != null && child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            }
        }
    }

    /**
     * Handles both the starting overlay and each pick in the panel. overlayType must be set before
     * the legend is updated and toggled, because toggleLegend checks it for legend images.
     */
    WHTWeatherOverlaysPanel.OverlayChangeListener overlayChangeListener =
            new WHTWeatherOverlaysPanel.OverlayChangeListener() {
                @Override
                public void onOverlaySelected(final String overlayCode) {
                    // Reports the pick as a productChanged event, with the overlay code stored
                    // under $mapProductId.
                    final PushMessage pushMessage = new PushMessage();
                    pushMessage.put("$mapProductId", overlayCode);
                    WHTMapFragment.this.trackEventWithData("productChanged", pushMessage);

                    String previousOverlay = WHTMapFragment.this.overlayType;
                    WHTMapFragment.this.overlayType = overlayCode;

                    DebugLog.log("Map: " + WHTMapFragment.this.overlayType);
                    WHTMapFragment.this.updateLegendImages(overlayCode);
                    WHTMapFragment.this.toggleLegend();
                    WHTMapFragment.this.layersButton.setPressed(false);

                    // If overlay type changed, refresh the map
                    if (!WHTMapFragment.this.overlayType.equals(previousOverlay)) {
                        WHTMapFragment.this.refreshOverlays();
                    }

                    // Only the wxopshazards overlay shows the ops overlays; any other choice
                    // clears them.
                    if (WHTMapFragment.this.overlayType.equals("wxopshazards")) {
                        WHTMapFragment.this.updateOpsOverlays();
                    } else {
                        WHTMapFragment.this.clearOpsOverlays();
                    }
                }
            };

    @SuppressWarnings("deprecation")
    @Override
    protected void setupToggleButtons() {
        // The parent's setup runs first; the buttons are looked up in this fragment's view, so
        // that view must already exist.
        super.setupToggleButtons();
        final View v = this.getView();

        WDTImageToggleButton button = (WDTImageToggleButton) v.findViewById(R.id.locateButton);
        button.setOnCheckedChangeListener(new WDTImageToggleButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(WDTImageToggleButton b, boolean isPressed) {
                // Flips the stored flag instead of reading isPressed, so the my-location layer
                // switches on and off with each change.
                WHTMapFragment.this.locateEnabled = !WHTMapFragment.this.locateEnabled;
                WHTMapFragment.this.map.setMyLocationEnabled(WHTMapFragment.this.locateEnabled);
                // The map's own my-location button stays off; this toggle takes its place.
                WHTMapFragment.this.map.getUiSettings().setMyLocationButtonEnabled(false);

                if (WHTMapFragment.this.locateEnabled) {
                    final WDTLocation location =
                            com.valteno.android.common.location.WDTLocationManager.getInstance().getCurrentLocation();

                    // With no current location the layer is turned on, but the camera does not
                    // move.
                    if (location != null) {
                        WHTMapFragment.this.map.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                        new LatLng(location.getLatitude(), location.getLongitude()),
                                        13)
                        );

                        CameraPosition position = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(10).build();
                        WHTMapFragment.this.map.animateCamera(CameraUpdateFactory.newCameraPosition(position));
                    }
                }
            }
        });
        // The deprecated getColor(int) call is what the SuppressWarnings on this method covers.
        button.setColorFilter(getResources().getColor(R.color.maptoolbarbutton_color));

        WDTImageToggleButton shareButton = (WDTImageToggleButton) v.findViewById(R.id.shareButton);
        // The share button is optional in the layout and is wired only when present.
        if (shareButton != null) {
            shareButton.setOnCheckedChangeListener(new WDTImageToggleButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(WDTImageToggleButton b, boolean isPressed) {
                    WHTMapFragment.this.shareMapSnapshot();
                }
            });
            shareButton.setColorFilter(getResources().getColor(R.color.maptoolbarbutton_color));
        }

        this.layersButton.setOnCheckedChangeListener(new WDTImageToggleButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(WDTImageToggleButton b, boolean isPressed) {
                // Finds the panel in the fragment's view again, then toggles the panel and the
                // legend together.
                WHTMapFragment.this.overlaysPanel = (WHTWeatherOverlaysPanel)v.findViewById(R.id.overlaysListPanel);
                WHTMapFragment.this.overlaysPanel.togglePanel();
                WHTMapFragment.this.toggleLegend();
            }
        });
        this.layersButton.setColorFilter(getResources().getColor(R.color.maptoolbarbutton_color));

    }

    /**
     * Waits for the map to finish loading, then takes a snapshot and draws the overlay legend,
     * base legend and time stamp onto it, placed using the map view's screen position. The result
     * is shared with a title built from the app name and a message built from the station name.
     * Does nothing while map is null.
     */
    private void shareMapSnapshot() {
        if (this.map != null) {
            this.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                @Override
                public void onMapLoaded() {

                    WHTMapFragment.this.map.snapshot(new GoogleMap.SnapshotReadyCallback() {

                        @Override
                        public void onSnapshotReady(Bitmap snapshot) {

                            final int[] pos = new int[2];
                            WHTMapFragment.this.mapView.getLocationOnScreen(pos);
                            final Canvas c = new Canvas(snapshot);
                            ImageUtils.drawViewOnCanvas(c, WHTMapFragment.this.overlayLegend, pos);
                            ImageUtils.drawViewOnCanvas(c, WHTMapFragment.this.baseLegendContainer, pos);
                            ImageUtils.drawViewOnCanvas(c, WHTMapFragment.this.timeStampView, pos);

                            ((WHTApplication) WDTBaseApplication.getInstance()).setRefreshOnResume(false);

                            // Set image title and message
                            String postTitle = String.format("%s screenshot", WDTBaseApplication.getInstance().getAppName());
                            String postMessage = String.format(Locale.getDefault(), "Current radar from %s.", AppConfig.getInstance().getStationName());

                            // Share image
                            ImageUtils.shareImage(WHTMapFragment.this.getActivity(), snapshot, postTitle, postMessage);
                        }
                    });
                }
            });
        }
    }
}
