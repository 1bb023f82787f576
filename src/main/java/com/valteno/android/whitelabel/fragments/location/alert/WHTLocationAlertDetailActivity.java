/*
 * Hosts AlertDetailFragment on its own screen, reading the alert and location from the intent's
 * "alert" and "location" extras. The action bar shows a back arrow and the location's name. The
 * fragment is added only on first creation, since the fragment manager restores it otherwise.
 * Creating the activity also clears the application's refresh-on-resume flag, and start and stop
 * are reported to a lifecycle tracker.
 */
package com.valteno.android.whitelabel.fragments.location.alert;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.application.WHTApplication;

public class WHTLocationAlertDetailActivity extends AppCompatActivity {

    private WDTLocation location;
    private WDTAlert alert;
    private com.valteno.android.common.application.ActivityLifecycleTracker lifecycleListener;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_locationalert_detail);

        lifecycleListener = new com.valteno.android.common.application.ActivityLifecycleTracker();

        WHTApplication app = (WHTApplication) WDTBaseApplication.getInstance();
        // Clears the application's refresh-on-resume flag while this screen is created.
        app.setRefreshOnResume(false);

        // Extras are read first because the title and the fragment both use location and alert.
        readIntentExtras();
        setupActionBar();
        setTitleFromLocation();
        // A recreated activity keeps the fragment that the fragment manager restored.
        if (savedInstanceState == null) {
            addDetailFragment();
        }
    }

    private void readIntentExtras() {
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            // Either value stays null if its extra is absent; a null location means no fragment is
            // added.
            alert = intentExtras.getParcelable("alert");
            location = intentExtras.getParcelable("location");
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // back button present
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setTitleFromLocation() {
        if (location != null && location.getName() != null) {
            getSupportActionBar().setTitle(location.getName());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();


        // The tracker is told of each start and, in onStop, each stop of this activity.
        lifecycleListener.activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        lifecycleListener.activityStopped(this);
    }

    private void addDetailFragment() {
        // newInstance returns null when location is null; then no fragment is added.
        AlertDetailFragment fragment = AlertDetailFragment.newInstance(alert, location);
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The fragment is placed into the layout's fragmentContainer.
            transaction.add(R.id.fragmentContainer, fragment);
            transaction.commit();
        }
    }
}
