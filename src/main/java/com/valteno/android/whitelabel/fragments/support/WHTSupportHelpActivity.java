/*
 * Shows the configured help URL inside the shared web activity, with back, next, stop, refresh and
 * share controls and a Help header. onCreate first hands the web view and toolbar views to the
 * base class. It then calls setupToolbar and setupWebView, and finally loads the "helpUrl" config
 * string. Start and stop are reported to a lifecycle tracker created in onCreate.
 */
package com.valteno.android.whitelabel.fragments.support;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.activity.WDTBaseWebActivity;
import com.valteno.android.common.application.ActivityLifecycleTracker;

import unnamed.AppConfig;

public class WHTSupportHelpActivity extends WDTBaseWebActivity {

    private ActivityLifecycleTracker tracker;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_support_help );

        tracker = new ActivityLifecycleTracker();

		setWebView( (WebView)findViewById( R.id.webView ) );
        setToolbarViews(
                findViewById( R.id.webToolbarPanel ),
                findViewById( R.id.toolbarBackButton ),
                findViewById( R.id.toolbarNextButton ),
                findViewById( R.id.toolbarStopButton ),
                findViewById( R.id.toolbarRefreshButton ),
                findViewById( R.id.toolbarShareButton )
        );
        // The explicit super call bypasses any override of setupToolbar in a subclass.
        super.setupToolbar();

		((TextView)findViewById( R.id.headerTextView )).setText( "Help" );

        setupWebView();

        loadUrl( AppConfig.getInstance().getString( "helpUrl" ) );
	}

	@Override
	protected void onStart() {
		super.onStart();

        tracker.activityStarted( this );
	}

	@Override
	protected void onStop() {
		super.onStop();

        tracker.activityStopped( this );
	}
}
