/*
 * Shows one CustomAlertDetailFragment inside fragmentContainer for the alert and location it
 * received. onCreate reads the extras, hooks the header bar up, sets the title from the location
 * name, and adds the fragment only on a fresh start. It also turns off the application's
 * refresh-on-resume flag and reports start and stop to an ActivityLifecycleTracker.
 */
package com.valteno.android.whitelabel.fragments.location.tropical;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.ActivityLifecycleTracker;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.fragments.location.customAlert.CustomAlertDetailFragment;
import com.valteno.android.whitelabel.application.WHTApplication;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;

/**
 * Hosts the detail view for one tropical alert. It reads the "alert" and "location" extras, the
 * same keys TropicalAlertListFragment.openAlertDetail puts in the launch bundle. Its header bar is
 * the action bar, on which the store opened from the alert shows its title and Restore button.
 */
public class WHTTropicalAlertDetailActivity extends AppCompatActivity implements WHTHeaderBar.HeaderBarHost {

    private WHTHeaderBar headerBar;

    private ActivityLifecycleTracker lifecycleTracker;

    private WDTCustomAlert alert;
    private WDTLocation location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_locationalert_detail);

        // Also turns off the app-wide refresh-on-resume flag; the cast requires the application to
        // be a WHTApplication.
        lifecycleTracker = new ActivityLifecycleTracker();
        ((WHTApplication) WDTBaseApplication.getInstance()).setRefreshOnResume(false);

        // Must run before updateTitle and showAlertFragment, which both read alert and location.
        this.loadArguments();
        this.setupActionBar();
        this.updateTitle();

        // A recreated activity keeps the fragment that the fragment manager restored.
        if (savedInstanceState == null) {
            this.showAlertFragment();
        }
    }

    private void loadArguments() {
        Bundle args = getIntent().getExtras();
        // With no extras both fields stay null; the title is then left as it is and the fragment
        // is built with null arguments.
        if (args != null) {
            this.alert = args.getParcelable("alert");
            this.location = args.getParcelable("location");
        }
    }

    private void setupActionBar() {
        this.headerBar = (WHTHeaderBar) this.findViewById(R.id.toolbar);
        // The Runnable handed to the header bar calls updateTitle; when it runs is up to
        // WHTHeaderBar.
        this.headerBar.hostIn(this, new Runnable() {
            @Override
            public void run() {
                updateTitle();
            }
        });
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public WHTHeaderBar getHeaderBar() {
        return this.headerBar;
    }

    private void updateTitle() {
        // If location specified, set title to location name
        if(this.location != null && this.location.getName() != null) {
            this.getSupportActionBar().setTitle(this.location.getName());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop are passed on to the tracker made in onCreate, each after the super call.
        this.lifecycleTracker.activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.lifecycleTracker.activityStopped(this);
    }

    private void showAlertFragment() {
        CustomAlertDetailFragment f = CustomAlertDetailFragment.newInstance(this.alert, this.location);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Uses add, not replace; onCreate skips this call on recreation, so the container does not
        // get a second copy.
        fragmentTransaction.add(R.id.fragmentContainer, f);
        fragmentTransaction.commit();
    }
}
