/*
 * Hosts the store screen. It inflates the store layout, installs the header bar as the support
 * action bar, and exposes the bar through HeaderBarHost so fragments can add buttons to it. It
 * also turns off the application's refresh on resume, tracks an "appear" event on every resume,
 * and forwards start and stop to a lifecycle tracker.
 */
package com.valteno.android.whitelabel.store;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.whitelabel.application.WHTApplication;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;

import unnamed.EventTracker;

public class WHTStoreActivity extends AppCompatActivity implements WHTHeaderBar.HeaderBarHost {

    private WHTHeaderBar headerBar;
    private com.valteno.android.common.application.ActivityLifecycleTracker lifecycleHelper;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        // Created here, before onStart and onStop use it.
        this.lifecycleHelper = new com.valteno.android.common.application.ActivityLifecycleTracker();

        ((WHTApplication)WDTBaseApplication.getInstance()).setRefreshOnResume(false);

        // Must run after setContentView, since the toolbar is looked up in the inflated layout.
        this.setupToolbar();
    }

    private void setupToolbar() {
        headerBar = (WHTHeaderBar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar(this.headerBar);
    }

    @Override
    public WHTHeaderBar getHeaderBar() {
        return this.headerBar;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Relies on the support action bar installed in onCreate.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle("Store");
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventTracker.getInstance().trackEvent("appear");
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.lifecycleHelper.activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.lifecycleHelper.activityStopped(this);
    }

}
