/*
 * Activity that sets the web layout as its content and reports lifecycle events: start and stop go
 * to an ActivityLifecycleTracker, and each resume sends an "appear" event to the shared
 * EventTracker.
 */
package com.valteno.android.whitelabel.fragments.web;

import android.content.Intent;
import android.os.Bundle;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.activity.WDTBaseFragmentActivity;
import com.valteno.android.common.application.ActivityLifecycleTracker;

import unnamed.EventTracker;

/**
 * WHTWebActivity.java 
 *
 * Basic activity that hosts the web view layout with a managed activity lifecycle.
 *
 */
public class WHTWebActivity extends WDTBaseFragmentActivity {
	
	private ActivityLifecycleTracker lifecycleTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_web);
		
		// Created in onCreate, which always precedes onStart and onStop, so those callbacks find
		// it set.
		lifecycleTracker = new ActivityLifecycleTracker();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		EventTracker.getInstance().trackEvent("appear");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		lifecycleTracker.activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		lifecycleTracker.activityStopped(this);
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only delegates to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
