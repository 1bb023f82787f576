/*
 * Hosts the weather report fragment in its own screen, with an up arrow and a profile action in
 * the action bar. On a fresh create it builds the fragment from the "mediaConfig" JSON extra; on
 * recreation the fragment manager restores the one it had. The profile action is forwarded to the
 * fragment's openProfile, and gallery or camera results are sent on as messages through
 * ActivityLauncher. Start and stop are reported to a lifecycle tracker.
 */
package com.valteno.android.whitelabel.fragments.social;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.ActivityLifecycleTracker;

import unnamed.ActivityLauncher;
import unnamed.EventTracker;
import unnamed.FeatureParams;
import unnamed.FragmentUtils;
import unnamed.PushMessageUtils;

public class WHTSocialWeatherActivity extends AppCompatActivity {

    private ActivityLifecycleTracker lifecycleHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_socialweather);
        // The report runs on the config of the screen that opened it (the "mediaConfig" JSON extra).
        if (savedInstanceState == null) {
            WHTSocialWeatherFragment fragment = new WHTSocialWeatherFragment();
            fragment.applyMediaConfig(new FeatureParams(PushMessageUtils.parse(getIntent().getStringExtra("mediaConfig"))));
            getSupportFragmentManager().beginTransaction().add(R.id.socialWeatherFragment, fragment).commit();
        }
        lifecycleHelper = new ActivityLifecycleTracker();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fires on every resume, including returns from the profile, gallery or camera screens.
        EventTracker.getInstance().trackEvent("appear");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The up arrow is turned on when the menu is built and handled by the home case in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMenuInflater().inflate(R.menu.actionbar_socialweather, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            case R.id.actionProfile:
                showProfile();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Finds the fragment by its container id; when none is attached, the action does nothing.
     */
    private void showProfile() {
        Fragment weatherFragment = FragmentUtils.findFragment(this, R.id.socialWeatherFragment);
        if (weatherFragment != null) {
            ((WHTSocialWeatherFragment) weatherFragment).openProfile();
        }
    }

    /** Gallery (7000) and camera (7001) results reach the photo tab as on the main screen. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with the two image request codes go on. The message name follows
        // the code, e.g. 7001 sends msgPhotoAvailable, and the URI is null when no data intent
        // came back.
        if (resultCode == RESULT_OK && (requestCode == 7000 || requestCode == 7001)) {
            ActivityLauncher.sendMessage(requestCode == 7000 ? "msgImageChosen" : "msgPhotoAvailable",
                    data == null ? null : data.getData());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleHelper.activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycleHelper.activityStopped(this);
    }
}
