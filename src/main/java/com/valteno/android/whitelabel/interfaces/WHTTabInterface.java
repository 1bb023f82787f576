package com.valteno.android.whitelabel.interfaces;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.whitelabel.fragments.location.WHTLocationFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import unnamed.AppConfig;
import unnamed.FragmentUtils;
import unnamed.HandlerUtil;
import unnamed.InterfaceFragment;
import unnamed.MainScreen;
import unnamed.MediaFragment;
import unnamed.ResourceUtil;

/**
 * Tab bar interface that gives each fragment of main screen group 0 one tab. A tab's index is its
 * view id, its key in fragments and its position in tabHolders, so these three must stay in step.
 */
public class WHTTabInterface extends InterfaceFragment {
    ////////////////////////////////////////////////////////////////////////////////////////////
    // region Properties

    private static class TabHolder {
        /**
         * Views and icon resources for one tab. icon and badgeView stay null when no drawable
         * matches the fragment's image name, while titleView is always set.
         */
        View container;
        ImageView icon;
        TextView titleView;
        TextView badgeView;

        int normalIconRes;
        int selectedIconRes;

        /**
         * Zero hides the badge. Any other count, negative included, is shown as text, e.g. 3 shows
         * "3".
         */
        public void setBadgeCount(int badgeCount) {
            if(badgeCount == 0) {
                badgeView.setVisibility(View.GONE);
            }
            else {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText(String.valueOf(badgeCount));
            }
        }
    }

    private int normalTextColor;
    private int selectedTextColor;

    private LinearLayout tabBarLayout;                   // Tab bar
    private HashMap<Integer, MediaFragment> fragments;   // List of fragments under each tab
    private ArrayList<TabHolder> tabHolders;
    private Observer reloadObserver;                     // The one AppConfig observer, while the view exists


    /**
     * locationTabIndex is the index of the location tab, or -1 when no tab holds the location
     * fragment. currentIndex is the tab on screen, where -1 means none yet, so the first showTab
     * has no animation and nothing to unhighlight.
     */
    private int locationTabIndex = -1;
    private int currentIndex = -1;
    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////
    // region Overrides

    /**
     * Builds this interface
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_tab, container, false);
        normalTextColor = getResources().getColor(R.color.tabbarTextNormalColor);
        selectedTextColor = getResources().getColor(R.color.tabbarTextSelectedColor);
        return rootView;
    }

    /**
     * Finishes up building the interface
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshWhenReady();
    }

    @Override
    public void onMainScreenChanged(MainScreen mainScreen) {
        refreshWhenReady();
    }

    /**
     * Tabs are built once both the view and the main screen exist, and again whenever AppConfig
     * notifies the observer registered below.
     */
    private void refreshWhenReady() {
        View rootView = getView();
        MainScreen mainScreen = getMainScreen();

        if (rootView != null && mainScreen != null) {
            buildTabs();

            // Rebuild the tabs whenever the application config changes
            observeReloads();
        }
    }

    private void observeReloads() {
        // All fragments of the previous build are removed in one transaction before rebuilding, so
        // they do not stay in the content layout beside the new ones. The previous observer is
        // replaced, so each build leaves one.
        AppConfig.getInstance().deleteObserver(reloadObserver);
        AppConfig.getInstance().addObserver(reloadObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                for (Integer item : fragments.keySet()) {
                    Fragment fragment = fragments.get(item);
                    if (fragment != null) {
                        trans.remove(fragment);
                    }
                }
                trans.commitNow();
                buildTabs();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so the title follows location selection
        // only while this fragment is resumed.
        WDTLocationManager.getInstance().addObserver(locationObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        WDTLocationManager.getInstance().deleteObserver(locationObserver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppConfig.getInstance().deleteObserver(reloadObserver);
    }

    @Override
    public void selectMenuIndex(int menuIndex) {
        selectTab(menuIndex);
    }
    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////
    // region Tabs

    /**
     * Builds a tab bar,
     * in addition to the in-app fragments themselves.
     */
    private void buildTabs() {
        // Init tab / content view references
        View rootView = getView();
        tabBarLayout = (LinearLayout)rootView.findViewById(R.id.tabBar);
        tabBarLayout.removeAllViews();

        // Init tab properties
        fragments = new HashMap<Integer, MediaFragment>();
        // Both collections are replaced on every build, so holders and fragments from a previous
        // config are dropped, and no tab is on screen yet.
        tabHolders = new ArrayList<TabHolder>();
        locationTabIndex = -1;
        currentIndex = -1;

        // tabIndex advances with fragIndex, so each tab's index equals its fragment's position in
        // group 0.
        int tabIndex = 0;

        MainScreen mainScreen = getMainScreen();
        if (mainScreen != null) {

            // Build each tab
            int fragmentCount = mainScreen.getChildCount(0);
            for(int fragIndex = 0; fragIndex < fragmentCount; ++fragIndex) {
                MediaFragment fragment = mainScreen.getFeature(0, fragIndex);
                fragments.put(tabIndex, fragment);

                TabHolder tabHolder = new TabHolder();
                tabHolders.add(tabHolder);

                addTab(tabIndex, fragment, tabHolder);

                ++tabIndex;
            }
        }

        // Select the first tab to start
        selectTab(0);

        // Ensure title shows according to current location
        updateTitle();
    }

    /**
     * Replaces the location tab's title with the selected location's display name. Nothing changes
     * when there is no location tab or no selected location.
     */
    public void updateTitle() {
        // Update the title
        if (locationTabIndex != -1 &&
                tabHolders.get(locationTabIndex) != null &&
                tabHolders.get(locationTabIndex).titleView != null) {

            WDTLocation currentLocation = WDTLocationManager.getInstance().getSelectedLocation();

            if (currentLocation != null) {
                tabHolders.get(locationTabIndex).titleView.setText(currentLocation.getDisplayName());
            }

        }
    }

    /**
     * Adds a single tab linking a title/icon to a fragment.
     */
    private void addTab(final int index, MediaFragment mediaFragment, TabHolder tabHolder) {
        final String title = mediaFragment.getTitle();
        final String iconName = mediaFragment.getImage();

        // Add this tab button
        FrameLayout container = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.include_tab, null);
        // The view id carries the tab index, which the shared tabClickListener reads back with
        // getId().
        container.setId(index);
        container.setOnClickListener(tabClickListener);

        // Is this the location tab?
        MainScreen mainScreen = getMainScreen();
        // If several fragments are location fragments, the last one wins.
        if (mainScreen != null && mainScreen.isLocation(0, index)) {
            this.locationTabIndex = index;
        }

        // Tab icon
        int imageId = ResourceUtil.getIdentifier(iconName, "drawable");
        // The selected icon is looked up by suffix, e.g. "radar" gives "radar_selected". It is 0
        // when absent, and selectTab then keeps the normal icon.
        int imageSelectedId = ResourceUtil.getIdentifier(iconName + "_selected", "drawable");
        if (imageId != 0) {
            tabHolder.normalIconRes = imageId;
            tabHolder.selectedIconRes = imageSelectedId;

            ImageView tabImage = (ImageView)container.findViewById(R.id.tabImage);
            // Starts white; showTab and selectTab replace the tint with the normal or selected
            // text color.
            tabImage.setColorFilter(Color.WHITE);
            tabHolder.icon = tabImage;

            tabHolder.badgeView = (TextView)container.findViewById(R.id.tabBadgeCount);

            tabHolder.icon.setImageResource(tabHolder.normalIconRes);
        }

        // Tab title
        TextView titleView = (TextView)container.findViewById(R.id.tabTitle);
        titleView.setText(title);
        tabHolder.titleView = titleView;

        tabHolder.container = container;
        // After addView the params are LinearLayout params, and a weight of 1 on every tab splits
        // the bar evenly.
        tabBarLayout.addView(container);
        ((LinearLayout.LayoutParams)container.getLayoutParams()).weight = 1;
    }

    /**
     * Hide current tab, show selected tab
     */
    private void showTab(int tabIndex) {
        FragmentActivity activity = getActivity();
        FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();

        // Animate transitions between fragments, if necessary
        final boolean showAnimation = (currentIndex != -1);
        if(showAnimation) {
            if (currentIndex > tabIndex) {
                trans.setCustomAnimations(R.anim.transition_from_left, R.anim.transition_to_right);
            }
            else {
                trans.setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left);
            }
        }

        MediaFragment fragment = fragments.get(tabIndex);

        FragmentUtils.addFragment(
                trans,
                activity,
                fragment,
                fragment.getTag(),
                R.id.tabContentLayout);

        // Restore the previous tab's normal text color, tint and icon, then hide its fragment in
        // the same transaction.
        if (currentIndex != -1) {
            TabHolder curTabHolder = tabHolders.get(currentIndex);

            // Unhighlight the current title and icon
            if(curTabHolder.titleView != null) {
                curTabHolder.titleView.setTextColor(normalTextColor);
            }
            if(curTabHolder.icon != null) {
                // Normal state
                curTabHolder.icon.setColorFilter(normalTextColor);
                curTabHolder.icon.setImageResource(curTabHolder.normalIconRes);
            }

            // Hide the current view
            trans.hide(fragments.get(currentIndex));
            fragments.get(currentIndex).setUserVisibleHint(false);
            fragment.setUserVisibleHint(true);
        }

        trans.commit();
    }

    /**
     * Highlights and shows content for a tab,
     * dehighlights and hides content for the currently selected tab.
     */
    private void selectTab(int tabIndex) {
        // Only switch if different
        if (currentIndex != tabIndex) {
            // Must run before currentIndex is updated, because showTab reads currentIndex as the
            // tab being left.
            showTab(tabIndex);

            // Highlight the newly selected tab
            currentIndex = tabIndex;

            TabHolder curTabHolder = tabHolders.get(currentIndex);

            // Swap to the selected icon only when a "_selected" drawable was found in addTab.
            if(curTabHolder.selectedIconRes != 0) {
                tabHolders.get(currentIndex).icon.setImageResource(tabHolders.get(currentIndex).selectedIconRes);
            }

            if(curTabHolder.icon != null) {
                curTabHolder.icon.setColorFilter(selectedTextColor);
            }
            if(curTabHolder.titleView != null) {
                curTabHolder.titleView.setTextColor(selectedTextColor);
            }

            // onTabSwitched runs 500 ms after switching to the location tab.
            if(isLocationTabShown()) {
                HandlerUtil.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onTabSwitched();
                    }
                }, 500);
            }
        }
    }

    private void onTabSwitched() {
    }

    private boolean isLocationTabShown() {
        return (currentIndex == locationTabIndex);
    }

    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////
    // region Push alerts

    @Override
    public void onPushAlertReceived(WDTPushAlert alert, WDTLocation location) {

        // If the location tab is showing, select it again
        // and send an update to its fragment
        if(isLocationTabShown()) {
            selectTab(locationTabIndex);

            // For WWA alerts, pass the alert along to the location fragment
            if(alert.getAlertType() == WDTPushAlert.AlertType.WWA) {
                // Assumes the fragment at the location tab index is a WHTLocationFragment.
                WHTLocationFragment fragment = (WHTLocationFragment) fragments.get(locationTabIndex);
                fragment.onPushAlert(alert, location);
            }
        }


    }

    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////
    // region InterfaceFragment

    @Override
    public void onBadgeCountChanged(MediaFragment fragment, int badgeCount) {
        // The overlay's position is used as the tab index, so it must match the fragment's place
        // in group 0.
        TabHolder tabHolder = tabHolders.get(fragment.getOverlay().position);

        if(tabHolder != null && tabHolder.badgeView != null) {
            tabHolder.setBadgeCount(badgeCount);
        }
    }

    @Override
    public boolean usesTabs() {
        return true;
    }

    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////
    // region Animation

    @Override
    public void fadeOut(View view)
    {
        // Remove the view
        AnimationSet animation = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout_image);
        // Keeps the last frame after the animation ends, so a faded-out view stays invisible.
        animation.setFillAfter(true);
        view.setAnimation(animation);
        animation.start();
    }

    @Override
    public void fadeIn(View view) {
        // Show the view
        AnimationSet animation = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_image);
        animation.setFillAfter(true);
        view.setAnimation(animation);
        animation.start();
    }
    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////
    // region Location Change

    /**
     * Updates the title when a location gets selected
     */
    private Observer locationObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // SELECTED and CURRENT updates (the device location may be named after it is
            // selected) change the title; other update types are ignored.
            if(data instanceof WDTLocationManager.UpdateType) {
                WDTLocationManager.UpdateType updateType = (WDTLocationManager.UpdateType)data;
                if(updateType == WDTLocationManager.UpdateType.SELECTED || updateType == WDTLocationManager.UpdateType.CURRENT) {
                    WDTLocation currentLocation = WDTLocationManager.getInstance().getSelectedLocation();
                    onLocationChanged(currentLocation);
                }
            }
        }
    };

    private void onLocationChanged(WDTLocation location) {
        updateTitle();
    }

    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////
    // region Buttons / Controls

    // Handle tab click
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The id was set to the tab index in addTab.
            Integer index = view.getId();
            selectTab(index);
        }
    };

    // endregion
}
