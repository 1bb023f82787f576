/*
 * Shows a map centred on the location sent with a heavy rain alert. onCreate reads the "alert" and
 * "location" parcelables put in by the list fragment, turns off the application's refresh on
 * resume, sets the action bar's up button and title, and adds the map fragment only on first
 * creation. onStart and onStop report this activity to an ActivityLifecycleTracker.
 */
package com.valteno.android.whitelabel.fragments.location.heavyRain;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.ActivityLifecycleTracker;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.application.WHTApplication;
import com.valteno.android.whitelabel.fragments.map.WHTMapFragment;

public class WHTHeavyRainAlertDetailActivity extends AppCompatActivity {

    private WDTCustomAlert alert;
    private WDTLocation location;
    private ActivityLifecycleTracker lifecycleObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locationalert_detail);

        // Created here because onStart, which runs after onCreate, hands this activity to it.
        lifecycleObserver = new ActivityLifecycleTracker();
        ((WHTApplication)WDTBaseApplication.getInstance()).setRefreshOnResume(false);

        // Must run before showMapFragment, which centres the map on the location read here.
        readIntentExtras();
        showUpButton();
        setHeaderTitle();
        // A recreated activity keeps the map fragment that the fragment manager restored.
        if (savedInstanceState == null) {
            showMapFragment();
        }
    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        // Without extras, alert and location stay null.
        if (bundle != null) {
            alert = bundle.getParcelable("alert");
            location = bundle.getParcelable("location");
        }

    }

    private void showUpButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setHeaderTitle() {
        getSupportActionBar().setTitle("Heavy Rain Event");
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleObserver.activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycleObserver.activityStopped(this);
    }

    private void showMapFragment() {
        WHTMapFragment mapFragment = new WHTMapFragment();
        // All map features are turned off, then the camera is set on the alert's location at 8.0f
        // before the fragment is attached.
        mapFragment.disableAll();
        mapFragment.moveCameraTo(location, 8.0f);

        // Added with enter and exit animations and pushed on the back stack, so the first back
        // press pops the map fragment before a second one closes the activity.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left,
                        R.anim.transition_from_right, R.anim.transition_to_left)
                .add(R.id.fragmentContainer, mapFragment)
                .addToBackStack(null)
                .commit();
    }

}
