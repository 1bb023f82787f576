/*
 * Hosts the audio forecast detail. onCreate reads a title and a forecast text from the launching
 * intent's extras, puts the title on the support action bar with up navigation, and adds an
 * AudioForecastDetailFragment carrying the text. The fragment is added only on a first creation.
 * It also turns off the application's refresh-on-resume, and reports onStart and onStop to its own
 * ActivityLifecycleTracker.
 */
package com.valteno.android.whitelabel.fragments.location.audioForecast;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.ActivityLifecycleTracker;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.whitelabel.application.WHTApplication;

public class WHTAudioForecastDetailActivity extends AppCompatActivity {

    // Extras
    private String forecastTitle;
    private String forecastText;

    private ActivityLifecycleTracker activityTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the fragmentContainer view, which showForecastFragment adds
        // into.
        setContentView(R.layout.activity_audioforecast_detail);

        activityTracker = new ActivityLifecycleTracker();

        ((WHTApplication) WDTBaseApplication.getInstance())
                .setRefreshOnResume(false);

        // The fields must be filled before the title and the fragment use them. When the intent
        // has no extras, both stay null: the bar gets a null title and the fragment a null text.
        readIntentExtras();
        setupActionBar();
        setActionBarTitle();
        // After a recreation the fragment manager restores the fragment already shown.
        if (savedInstanceState == null) {
            showForecastFragment();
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

    private void readIntentExtras() {
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            forecastTitle = intentExtras.getString("forecastTitle");
            forecastText = intentExtras.getString("forecastText");
        }
    }

    /**
     * This assumes the theme provides a support action bar. getSupportActionBar returns null
     * otherwise.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setActionBarTitle() {
        getSupportActionBar().setTitle(forecastTitle);
    }

    private void showForecastFragment() {
        // The fragment keeps the text in its own arguments, so it needs nothing from this activity
        // after a recreation.
        AudioForecastDetailFragment forecastFrag = AudioForecastDetailFragment.newInstance(forecastText);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragmentContainer, forecastFrag);
        transaction.commit();
    }
}
