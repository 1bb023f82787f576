/*
 * Shows the terms text full screen, with an Up arrow in the action bar, and tells the lifecycle
 * tracker of each start and stop. It loads the same asset that TermsConditionsDialog shows.
 */
package com.valteno.android.whitelabel.fragments.social;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.ActivityLifecycleTracker;

import unnamed.AssetTextLoader;

public class WHTTermsConditionsActivity extends AppCompatActivity {

	private ActivityLifecycleTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_termsconditions);

		tracker = new ActivityLifecycleTracker();

		setupActionBar();
		setupTermsText();
	}

	// Add back button to actionbar
	private void setupActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar() is used without a null check, so the theme must supply an action
		// bar. No onOptionsItemSelected is defined here, so the home item gets the framework's
		// default handling.
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	// Show terms on screen
	private void setupTermsText() {
		final TextView termsTextView = (TextView) findViewById(R.id.textView);
		AssetTextLoader.loadInto("text/terms.txt", termsTextView);

		// Lets the TextView scroll text that is taller than the view.
		termsTextView.setMovementMethod(new ScrollingMovementMethod());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// tracker is created in onCreate, which always runs before onStart.
		tracker.activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		tracker.activityStopped(this);
	}
}
