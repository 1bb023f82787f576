/*
 * Opens the detail screen for one custom alert. onCreate reads the alert and location parcelables
 * from the launching intent, sets up the WHTHeaderBar as the bar with up navigation, and titles it
 * with the location name. On a first creation it adds a CustomAlertDetailFragment built from the
 * same pair. Through the HeaderBarHost interface, fragments can reach that header bar with
 * getHeaderBar. onCreate also turns off the application's refresh-on-resume, and onStart and
 * onStop are reported to an ActivityLifecycleTracker.
 */
package com.valteno.android.whitelabel.fragments.location.customAlert;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.application.WHTApplication;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;

/**
 * An activity that shows an alert detail screen. Its header bar is the action bar, on which the
 * store opened from the alert shows its title and Restore button.
 */
public class WHTCustomAlertDetailActivity extends AppCompatActivity implements WHTHeaderBar.HeaderBarHost {

    /**
     * Set in setupActionBar and returned by getHeaderBar. It is null before onCreate has run
     * setupActionBar.
     */
    private WHTHeaderBar headerBar;

    private com.valteno.android.common.application.ActivityLifecycleTracker activityTracker;

    // Extras
    private WDTCustomAlert alert;
    private WDTLocation location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locationalert_detail);

        activityTracker = new com.valteno.android.common.application.ActivityLifecycleTracker();

        ((WHTApplication) WDTBaseApplication.getInstance())
                .setRefreshOnResume(false);

        // The extras must be read first, because the title and the fragment both use alert and
        // location.
        readIntentExtras();
        setupActionBar();
        setActionBarTitle();
        // A recreated activity keeps the fragment that the fragment manager restored.
        if (savedInstanceState == null) {
            showAlertFragment();
        }
    }

    private void readIntentExtras() {
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            alert = intentExtras.getParcelable("alert");
            location = intentExtras.getParcelable("location");
        }
    }

    private void setupActionBar() {
        headerBar = (WHTHeaderBar) findViewById(R.id.toolbar);
        // The runnable passed to hostIn only reapplies the location-name title, for whenever the
        // header bar runs it.
        headerBar.hostIn(this, new Runnable() {
            @Override
            public void run() {
                setActionBarTitle();
            }
        });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public WHTHeaderBar getHeaderBar() {
        return headerBar;
    }

    private void setActionBarTitle() {
        // With no location or no name, the title is left as it was.
        if (location != null && location.getName() != null) {
            getSupportActionBar().setTitle(location.getName());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityTracker.activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityTracker.activityStopped(this);
    }

    private void showAlertFragment() {
        // On a recreation the fragment restores alert and location from its own saved state. That
        // is why onCreate adds it only when savedInstanceState is null.
        CustomAlertDetailFragment alertFrag = CustomAlertDetailFragment.newInstance(alert, location);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragmentContainer, alertFrag);
        transaction.commit();
    }
}
