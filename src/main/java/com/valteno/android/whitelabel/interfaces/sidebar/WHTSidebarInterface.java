/*
 * Shows a drawer-based interface whose list of content sources comes from the main screen;
 * choosing an entry shows its fragment in the content frame, hides the previous one and makes its
 * location the selected one. Each known location gets its own observer, which asks it for fresh
 * data and rebuilds the list when megafeed, alert, custom alert or lightning data arrives. While
 * resumed, a RefreshTimer built with refreshTask re-registers every location, and a
 * location-manager observer re-registers locations by update type. Push alerts bring up the media
 * or location fragment, pass the alert to it and refresh the list after a delay.
 */
package com.valteno.android.whitelabel.interfaces.sidebar;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.WHTLocationFragment;
import com.valteno.android.whitelabel.fragments.media.WHTMediaFragment;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import unnamed.FragmentUtils;
import unnamed.HandlerUtil;
import unnamed.InterfaceFragment;
import unnamed.TimingConstants;
import unnamed.MainScreen;
import unnamed.MediaFragment;
import unnamed.RefreshTimer;

public class WHTSidebarInterface extends InterfaceFragment {

    ////////////////////////////////////////////////////////////////////////////////////////////
    // region Properties

    // Interface
    private WHTSidebarListView sidebarList;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private RefreshTimer pollTimer;
    /**
     * Handed to the RefreshTimer together with refreshTask when the timer is first created in
     * onResume.
     */
    private final long refreshIntervalMs = TimingConstants.POLL_INTERVAL;

    // Location
    private HashMap<String, Observer> locationObservers = new HashMap<String, Observer>();
    /**
     * Both maps are keyed by location id and kept in step: registerLocation puts into both and
     * unregisterLocation removes from both. locationsById holds the instance the observer was
     * added to, so the observer is removed from that instance even when a different object with
     * the same id is passed in.
     */
    private HashMap<String, WDTLocation> locationsById = new HashMap<String, WDTLocation>();

    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////
    // region Overrides

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_interface_sidebar, container, false);
        // Done while the view is created, so sidebarList exists before onActivityCreated or
        // onMainScreenChanged asks for the list to be filled.
        setupSidebarList(rootView);
        return rootView;
    }

    private void setupSidebarList(View rootView) {
        sidebarList = (WHTSidebarListView)rootView.findViewById(R.id.left_drawer);
        sidebarList.setInterface(this);
        sidebarList.setSelector(com.valteno.android.whitelabel.R.drawable.sidebar_cell_background_row);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setupDrawer reads getView(), which is available here because onCreateView has already
        // returned the root view.
        setupDrawer();
        refreshIfReady();
    }

    @Override
    public void onMainScreenChanged(MainScreen mainScreen) {
        refreshIfReady();
    }

    /**
     * Refreshes UI items in this fragment, only if the necessary views are available and ready.
     */
    private void refreshIfReady() {
        View rootView = getView();
        MainScreen mainScreen = getMainScreen();

        // The main screen may arrive before or after the view; whichever comes second,
        // onActivityCreated or onMainScreenChanged, fills the list.
        if (rootView != null && mainScreen != null) {

            updateSidebarList();
        }
    }

    /**
     * Provides functionality to open and close the sidebar, and sets up the header bar
     */
    private void setupDrawer() {
        final Activity activity = getActivity();
        drawerLayout = (DrawerLayout) getView().findViewById(R.id.drawer_layout);

        // set a custom shadow that overlays the main content when the drawer opens
        drawerLayout.setDrawerShadow(com.valteno.android.whitelabel.R.drawable.drawer_shadow, GravityCompat.START);

        // Setup the drawer toggle
        drawerToggle = new ActionBarDrawerToggle(
                activity,
                drawerLayout,
                R.string.drawer_open,
                R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                // Rebuilds the options menu each time the drawer settles, so menu items can
                // reflect whether the drawer is open.
                activity.invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                activity.invalidateOptionsMenu();
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        setupHeaderBar();
    }

    private void setupHeaderBar() {
        WHTMainActivity activity = (WHTMainActivity)getActivity();
        WHTHeaderBar headerBar = activity.getHeaderBar();
        activity.setHeaderBar(headerBar);
        headerBar.setNavigationIcon(com.valteno.android.whitelabel.R.drawable.hamburger);
        headerBar.setBackgroundColor(Color.BLACK);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The timer is created on the first resume only; later resumes restart the same timer,
        // which onPause pauses.
        if (pollTimer == null) {
            pollTimer = new RefreshTimer(refreshTask, refreshIntervalMs);
        } else {
            pollTimer.resume();
        }

        WDTLocationManager.getInstance().addObserver(locationObserver);
        // A null mode forces a full reload, so every current and static location is reset and
        // registered again each time the fragment resumes.
        applyLocationMode(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        WDTLocationManager.getInstance().deleteObserver(locationObserver);
        if (pollTimer != null)
            pollTimer.pause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch(item.getItemId()) {
            // Support action bar buttons here
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // Sync the toggle state
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void selectMenuIndex(int menuIndex) {
        // Not used. Sidebar displays a list, see showContent() for switching methods.
    }

    /**
     * Hiding the old content and adding the new one share a single transaction. commit() is
     * asynchronous, so a caller that must use the new fragment at once has to run
     * executePendingTransactions first, as onPushAlertReceived does.
     */
    public void showContent(MediaFragment content, MediaFragment curContent, WDTLocation location) {

        // Set the current location
        setCurrentLocation(location);

        FragmentActivity activity = getActivity();
        FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();

        // Hide the current content
        if(curContent != null) {
            trans.hide(curContent);
        }

        FragmentUtils.addFragment(
                trans,
                activity,
                content,
                content.getTag(),
                R.id.content_frame);

        trans.commit();

        // Close the drawer if possible
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    private void setCurrentLocation(WDTLocation location) {
        // The selected location is changed only when the given one is non-null and not equal to
        // the one already selected; a null location leaves the selection as it is.
        if(location != null && !location.equals(WDTLocationManager.getInstance().getSelectedLocation())) {
            WDTLocationManager.getInstance().setSelectedLocation(location);
        }
    }

    private void applyLocationMode(WDTLocationManager.UpdateType mode) {
        // Errors leave the registered locations unchanged
        if (mode == WDTLocationManager.UpdateType.ERROR) {
            return;
        }

        // How the mode picks work: null sets both flags, CURRENT sets only forceCurrent, STATIC
        // sets only forceStatic, and any other mode, such as SELECTED, re-registers nothing,
        // though the location-manager observer still refreshes the list afterwards.
        boolean forceReload = (mode == null);
        boolean forceCurrent = (forceReload || (mode == WDTLocationManager.UpdateType.CURRENT));
        boolean forceStatic = (forceReload || (mode == WDTLocationManager.UpdateType.STATIC));

        if (forceCurrent) {
            WDTLocation currentLocation = WDTLocationManager.getInstance().getCurrentLocation();

            if (currentLocation != null) {
                // Each location is reset before registerLocation observes it and requests its data
                // again.
                currentLocation.reset();
                registerLocation(currentLocation);
            }
        }

        if (forceStatic) {
            List<WDTLocation> locations = WDTLocationManager.getInstance().getLocations();
            if (locations != null) {
                for (WDTLocation location : locations) {
                    location.reset();
                    registerLocation(location);
                }
            }
        }
    }

    private void registerLocation(WDTLocation location) {
        // Dropping any earlier registration first keeps one observer per location id, so repeated
        // polls do not pile up observers on the same location.
        unregisterLocation(location);

        Observer locationObserver = new Observer() {
            @Override
            public void update(Observable observable, Object object) {
                // Updates are ignored while the app is in the background or this fragment is not
                // active; the list is rebuilt only for the four data types below.
                if (WDTBaseApplication.getInstance().isInForeground() && FragmentUtils.isActive(WHTSidebarInterface.this)) {
                    WDTLocation.UpdateType dataType = (WDTLocation.UpdateType) object;
                    if (dataType == WDTLocation.UpdateType.MEGAFEED ||
                            dataType == WDTLocation.UpdateType.ALERT ||
                            dataType == WDTLocation.UpdateType.CUSTOM_ALERTS ||
                            dataType == WDTLocation.UpdateType.LIGHTNING) {

                        updateSidebarList();
                    }
                }
            }
        };

        location.addObserver(locationObserver);

        // Request updated data
        location.requestMegafeed();
        location.requestAlerts();
        location.requestCustomAlerts();
        location.requestLightning();

        // The maps are updated after the data requests, keyed by the same id that
        // unregisterLocation looks up.
        locationObservers.put(location.getId(), locationObserver);
        locationsById.put(location.getId(), location);
    }

    private void unregisterLocation(WDTLocation location) {
        String locationId = location.getId();
        Observer locationObserver = locationObservers.get(locationId);
        WDTLocation registeredLocation = locationsById.get(locationId);
        // Only an id that was registered before has an observer to remove; for a new id both
        // lookups return null and the removals do nothing.
        if (locationObserver != null) {
            registeredLocation.deleteObserver(locationObserver);
        }
        locationObservers.remove(locationId);
        locationsById.remove(locationId);
    }

    @Override
    public void onPushAlertReceived(final WDTPushAlert alert, WDTLocation location) {

        // Fragments must first be created before we attempt to dynamically update contents
        if(alert.getAlertType() == WDTPushAlert.AlertType.MEDIA) {
            MediaFragment curContent = sidebarList.getContent();
            WHTMediaFragment fragment = (WHTMediaFragment)sidebarList.findFragmentByAccount("mediaAlerts");

            // Show the fragment
            showContent(fragment, curContent, location);

            // Make sure this fragment is loaded before force-loading alerts
            getFragmentManager().executePendingTransactions();

            // Handle the media alert
            fragment.handlePushAlert(alert, location);
        }
        else if(location != null) {
            MediaFragment curContent = sidebarList.getContent();
            WHTLocationFragment fragment = sidebarList.getLocationFragment();

            // Show the fragment
            showContent(fragment, curContent, location);

            // Make sure this fragment is loaded before force-loading alerts
            getFragmentManager().executePendingTransactions();

            // Pass the alert to the location fragment
            fragment.onPushAlert(alert, location);
        }

        // Refresh the sidebar list after a delay
        HandlerUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSidebarList();
            }
        }, 5000);
    }

    /**
     * Updates the list from the main screen
     */
    private void updateSidebarList() {
        MainScreen mainScreen = getMainScreen();
        // This runs from observers and delayed runnables as well, which may fire before the list
        // view or the main screen exists.
        if (sidebarList != null && mainScreen != null) {
            sidebarList.setSources(mainScreen);
        }
    }

    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////
    // region Observers / Timers

    private Observer locationObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Only location-manager update types are handled: matching locations are
            // re-registered, then the list is rebuilt.
            if(data instanceof WDTLocationManager.UpdateType) {
                WDTLocationManager.UpdateType locationMode = (WDTLocationManager.UpdateType)data;
                applyLocationMode(locationMode);
                updateSidebarList();
            }
        }
    };

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Each tick passes a null mode, which re-registers every current and static location
            // and requests their data again.
            applyLocationMode(null);
        }
    };
    // endregion


}
