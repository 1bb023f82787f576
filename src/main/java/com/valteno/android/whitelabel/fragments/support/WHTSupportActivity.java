/*
 * Hosts the support layout under an action bar titled Support with an up arrow. The tracker field
 * is filled in onCreate, so it is already set when the start and stop callbacks use it.
 */
package com.valteno.android.whitelabel.fragments.support;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.ActivityLifecycleTracker;

import unnamed.EventTracker;

/**
 * Support screen. Start and stop are reported to ActivityLifecycleTracker, and an "appear" event is tracked
 * on every resume.
 */
public class WHTSupportActivity extends AppCompatActivity {

    private ActivityLifecycleTracker tracker;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_support );

        tracker = new ActivityLifecycleTracker();

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setTitle( "Support" );
        // Returning false means no options menu is shown; the method only sets up the action bar.
        return false;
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

    private void initViews() {
    }

    @Override
	public void onResume() {
		super.onResume();

		// onResume also runs on every return from another activity, so one visit to this screen
		// can log several appear events.
		EventTracker.getInstance().trackEvent( "appear" );
	}
}
