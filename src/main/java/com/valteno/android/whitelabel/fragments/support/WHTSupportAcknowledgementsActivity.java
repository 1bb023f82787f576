/*
 * Displays a bundled HTML page in a web view and sets up the action bar with an up arrow and a
 * fixed title. A lifecycle tracker is created in onCreate, which the platform runs before onStart
 * and onStop use it. Each start also clears the application's refresh-on-resume flag.
 */
package com.valteno.android.whitelabel.fragments.support;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.webkit.WebView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.ActivityLifecycleTracker;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.whitelabel.application.WHTApplication;

/**
 * Shows the acknowledgements page bundled in the app's assets in a web view, with start and stop
 * reported to ActivityLifecycleTracker.
 */
public class WHTSupportAcknowledgementsActivity extends AppCompatActivity {

    private ActivityLifecycleTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_support_webpage);

        tracker = new ActivityLifecycleTracker();

		WebView webView = (WebView)findViewById(R.id.webView1);
        webView.loadUrl("file:///android_asset/html/wdt_acknowledgements.html");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Acknowledgements");
		// Returning false means no options menu is shown; the method only sets up the action bar.
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		tracker.activityStarted(this);

        ((WHTApplication)WDTBaseApplication.getInstance()).setRefreshOnResume(false);
	}

    @Override
	protected void onStop() {
		super.onStop();

        tracker.activityStopped(this);
	}
}
