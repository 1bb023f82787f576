/*
 * Hosts a LightningDetailFragment for the location and push alert passed in the intent extras, and
 * keeps the action bar title set to the alert time text. onCreate reads the extras, turns on the
 * up button, and adds the fragment only on first creation. While resumed, a repeating timer
 * updates the title, falling back to the location name and then to fixed text. Start and stop are
 * reported to an ActivityLifecycleTracker.
 */
package com.valteno.android.whitelabel.fragments.location.lightning;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.ActivityLifecycleTracker;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.whitelabel.application.WHTApplication;

import unnamed.LocationAlertFormatter;
import unnamed.RepeatingTimer;
import unnamed.StringUtil;
import unnamed.TimingConstants;

public class WHTLightningDetailActivity extends AppCompatActivity {

    /**
     * The action bar title is refreshed once per interval of thirty TimingConstants.SECOND units.
     */
    private final long refreshInterval = 30 * TimingConstants.SECOND;

    private WDTLocation location;
    private WDTPushAlert pushAlert;

    private RepeatingTimer refreshTimer;

    private ActivityLifecycleTracker lifecycleHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_locationalert_detail);

        lifecycleHelper = new ActivityLifecycleTracker();

        ((WHTApplication)WDTBaseApplication.getInstance()).setRefreshOnResume(false);

        // The extras must be read before addDetailFragment, which passes them to
        // LightningDetailFragment.newInstance.
        loadIntentExtras();
        setupActionBar();
        // A recreated activity keeps the fragment that the fragment manager restored.
        if (savedInstanceState == null) {
            addDetailFragment();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        lifecycleHelper.activityStarted(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        lifecycleHelper.activityStopped(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (refreshTimer == null)
        {
            // The first resume builds the timer around titleUpdater; later resumes only resume it.
            refreshTimer = new RepeatingTimer(titleUpdater, refreshInterval, 0L, true);
        }
        else
        {
            refreshTimer.resume();
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (refreshTimer != null)
        {
            refreshTimer.pause();
        }
    }

    private void loadIntentExtras()
    {
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // These keys match the ones LocationAlertFragment puts in the launch extras.
            location = extras.getParcelable("location");
            pushAlert = extras.getParcelable("pushalert");

            if (location != null)
            {
                location.getAlerts();
            }
        }
    }

    private void setupActionBar()
    {
        //setup Material Design actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // periodically updates the action bar title from the location
    private Runnable titleUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a location, the title is left as it is.
            if (location != null) {
                String alertTime = LocationAlertFormatter.getAlertTimeText(location);
                // The title falls back from the alert time, to the location name, to fixed text;
                // an empty time and an empty name give "Lightning Detail".
                if (StringUtil.isEmpty(alertTime))
                {
                    alertTime = location.getName();
                    if (!StringUtil.isNotEmpty(alertTime))
                    {
                        alertTime = "Lightning Detail";
                    }
                }

                getSupportActionBar().setTitle(alertTime);
            }
        }
    };

    private void addDetailFragment()
    {
        // newInstance returns null when there is no location.
        final LightningDetailFragment detailFragment = LightningDetailFragment.newInstance(pushAlert, location);

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragmentContainer, detailFragment);
        ft.commit();
    }
}
