/*
 * Alert badge button whose badge image shows the alert level in grey, yellow, orange or red, with
 * lightning variants when a lightning alert is active. Touching the badge highlights the whole
 * button's background until the finger lifts. Click listeners set on the button are forwarded to
 * the badge image instead.
 */
package com.valteno.android.whitelabel.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.whitelabel.R;

public final class WHTLocationAlertBadgeButton extends WHTAlertBadgeButton {

	public WHTLocationAlertBadgeButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setupBadge();
	}

	public WHTLocationAlertBadgeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupBadge();
	}

	public WHTLocationAlertBadgeButton(Context context) {
		super(context);
		setupBadge();
	}
	
	/**
	 * Called from every constructor after super, so badgeImage must already exist by then; the
	 * starting image is the yellow badge.
	 */
	private void setupBadge() {
		badgeImage.setImageResource(R.drawable.alert_badge_yellow);
		
		badgeImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// The highlight colour comes from the app package's R, while the drawables
						// come from the whitelabel R.
						WHTLocationAlertBadgeButton.this.setBackgroundResource(com.go.abclocal.kfsn.android.weather.R.color.sidebarRowBackgroundHighlightColor);
						break;
					}
					case MotionEvent.ACTION_UP: {	
						WHTLocationAlertBadgeButton.this.setBackgroundResource(android.R.color.transparent);
						break;
					}
				}
				// Returning false leaves the event unconsumed, so the click listener on the badge
				// still fires.
				return false;
			}
		});
	}
	
	@Override
	protected void clearBadge() {
		badgeImage.setImageResource(R.drawable.alert_badge_grey);
	}
	
	@Override
	protected void updateBadge(WDTAlert.Level level, boolean hasLightningAlert) {
		// Kept when the level matches none of the cases below.
		int imageResourceId = R.drawable.ltg_alert_badge_grey;
		
		switch(level) {
			case CLEAR: {
				// hasLightningAlert picks the ltg_ images over the plain ones at each level.
				imageResourceId = (hasLightningAlert) ? R.drawable.ltg_alert_badge_grey : R.drawable.alert_badge_grey; 
				break;
			}
			case ADVISORY: {
				imageResourceId = (hasLightningAlert) ? R.drawable.ltg_alert_badge_yellow : R.drawable.alert_badge_yellow;
				break; 
			}
			case WATCH: {
				imageResourceId = (hasLightningAlert) ? R.drawable.ltg_alert_badge_orange : R.drawable.alert_badge_orange;
				break;
			}
			case WARNING: {
				imageResourceId = (hasLightningAlert) ? R.drawable.ltg_alert_badge_red : R.drawable.alert_badge_red;
				break;
			}
		}
		
		badgeImage.setImageResource(imageResourceId);
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// Only taps on the badge image reach the listener; the button view itself is not given
		// one.
		badgeImage.setOnClickListener(l);
	}
}
