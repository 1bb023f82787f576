/*
 * Shows the bundled EULA text in a scrollable text view under an action bar titled Terms of Use
 * with an up arrow. As on the acknowledgements screen, each start reports to a lifecycle tracker
 * created in onCreate and clears the application's refresh-on-resume flag.
 */
package com.valteno.android.whitelabel.fragments.support;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.ActivityLifecycleTracker;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.whitelabel.application.WHTApplication;

import unnamed.AssetTextLoader;

public class WHTSupportTermsOfUseActivity extends AppCompatActivity {

    private ActivityLifecycleTracker tracker;

    @Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_support_terms );

        tracker = new ActivityLifecycleTracker();

		final TextView termsView = (TextView)findViewById( R.id.termsOfUseText );
		// A plain TextView does not scroll by itself; this movement method lets long terms text
		// scroll within the view.
		termsView.setMovementMethod( new ScrollingMovementMethod() );

        AssetTextLoader.loadInto( "text/eula.txt", termsView );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setTitle( "Terms of Use" );
		// Returning false means no options menu is shown; only the action bar settings take
		// effect.
		return false;
	}

    @Override
	protected void onStart() {
		super.onStart();

        tracker.activityStarted( this );

        ((WHTApplication)WDTBaseApplication.getInstance()).setRefreshOnResume(false);
	}

    @Override
	protected void onStop() {
		super.onStop();

        tracker.activityStopped( this );
	}
}
