/*
 * A settings screen that inflates its layout, sets a back-enabled "Settings" action bar and tracks
 * an "appear" event on every resume. Its start and stop are reported to an
 * ActivityLifecycleTracker. The static hasAlerts lets callers check without an instance whether
 * the app config enables any alert feature.
 */
package com.valteno.android.whitelabel.fragments.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.ActivityLifecycleTracker;

import unnamed.EventTracker;
import unnamed.AppConfig2;

public class WHTSettingsActivity extends AppCompatActivity {
    private ActivityLifecycleTracker lifecycleTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Created here so that it exists before the first onStart reports to it.
        lifecycleTracker = new ActivityLifecycleTracker();
        initialize();
    }

    private void initialize() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Settings");
        // The action bar is configured here. Returning false means no options menu is displayed.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fires on each resume, including returns from other screens, not only on first creation.
        EventTracker.getInstance().trackEvent("appear");
    }

    /**
     * Registration is paired onStart/onStop, so lifecycleTracker only holds this activity while it is
     * started.
     */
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

    /**
     * True when at least one alert type is included, or any of the push, location, all-alerts,
     * lightning or background-tracking settings is on; false only when all are off.
     */
    public static boolean hasAlerts() {
        final AppConfig2 appConfig = AppConfig2.getInstance();
        return appConfig.getIncludedAlertTypes().size() > 0
                || appConfig.isPushEnabled()
                || appConfig.isLocationEnabled()
                || appConfig.isEnabled(AppConfig2.AlertType.ALL_ALERTS)
                || appConfig.isEnabled(AppConfig2.AlertType.LIGHTNING)
                || appConfig.isEnabled(AppConfig2.AlertType.BACKGROUND_TRACKING);
    }
}
