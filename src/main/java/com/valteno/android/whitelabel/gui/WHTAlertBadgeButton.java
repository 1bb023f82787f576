package com.valteno.android.whitelabel.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.fragments.media.MediaProvider;

import java.util.Observable;
import java.util.Observer;

/**
 * A badge image showing the highest alert level of a location, kept current while the location
 * changes. Subclasses pick the images in clearBadge and updateBadge.
 */
public class WHTAlertBadgeButton extends FrameLayout {

    protected ImageView badgeImage;

    private WDTLocation location;
    private Observer locationObserver;

    public WHTAlertBadgeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addBadgeImage();
    }

    public WHTAlertBadgeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        addBadgeImage();
    }

    public WHTAlertBadgeButton(Context context) {
        super(context);
        addBadgeImage();
    }

    private void addBadgeImage() {
        badgeImage = new ImageView(getContext());
        addView(badgeImage, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Shows the location's alert level, and follows its changes. */
    public void setLocation(WDTLocation location) {
        stopObserving();
        this.location = location;
        setVisibility(VISIBLE);
        locationObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                refreshBadge();
            }
        };
        location.addObserver(locationObserver);
        refreshBadge();
    }

    /** For a row of media alerts: the badge stops following a location and stays shown. */
    public void setMediaProvider(MediaProvider provider) {
        stopObserving();
        location = null;
        setVisibility(VISIBLE);
    }

    private void stopObserving() {
        if (location != null && locationObserver != null) {
            location.deleteObserver(locationObserver);
        }
        locationObserver = null;
    }

    private void refreshBadge() {
        if (location == null || location.getAlerts() == null) {
            clearBadge();
            return;
        }
        WDTAlert.Level level = WDTAlert.Level.CLEAR;
        for (WDTAlert alert : location.getAlerts().getAlerts()) {
            if (alert.getLevel().compareTo(level) > 0) {
                level = alert.getLevel();
            }
        }
        boolean hasLightning = location.getAlerts().hasLightningAlert();
        updateBadge(level, hasLightning);
    }

    /** Shows the badge of a location without alerts. */
    protected void clearBadge() {
    }

    /** Shows the badge of the level; hasLightningAlert: the location has a lightning alert. */
    protected void updateBadge(WDTAlert.Level level, boolean hasLightningAlert) {
    }
}
