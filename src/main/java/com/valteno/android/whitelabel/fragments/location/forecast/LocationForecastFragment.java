/*
 * Shows one location's forecast behind four tabs: an embedded map, a daily list, an hourly list
 * nested under each day, and a stack of alert lists. onCreateView builds the tab bar and
 * expandable list. onActivityCreated loads icon and color settings and takes the selected
 * location. Each onResume adds a fresh map and re-adds the five alert child fragments, then
 * rebuilds the day list. Updates arrive through onLocationChanged and an Observer registered on
 * the location, which push the location into the alert fragments and refill the groups list that
 * the nested adapter reads through a weak reference.
 */
package com.valteno.android.whitelabel.fragments.location.forecast;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.whitelabel.fragments.location.alert.AlertListFragment;
import com.valteno.android.whitelabel.fragments.location.customAlert.CustomAlertListFragment;
import com.valteno.android.whitelabel.fragments.location.heavyRain.HeavyRainAlertListFragment;
import com.valteno.android.whitelabel.fragments.location.lightning.LocationAlertFragment;
import com.valteno.android.whitelabel.fragments.location.tropical.TropicalAlertListFragment;
import com.valteno.android.whitelabel.fragments.map.WHTMapFragment;
import com.valteno.android.whitelabel.gui.WHTTabbedAlertBadgeButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import unnamed.DayForecast;
import unnamed.AppConfig;
import unnamed.AppInitializer;
import unnamed.FeatureParams;
import unnamed.HourlyPeriod;
import unnamed.HandlerUtil;
import unnamed.ImageUtils;
import unnamed.ConfigUtils;
import unnamed.MediaFragment;
import unnamed.FragmentUtils;
import unnamed.ResourceUtil;
import unnamed.StringUtil;
import unnamed.LocationMapFragment;
import unnamed.PlistLoader;
import unnamed.AlertCountUtil;

public class LocationForecastFragment extends MediaFragment implements WHTTabbedForecastView.OnTabClickListener, ForecastUpdatable {
    /**
     * The current embedded map. It is replaced on every show and set to null whenever the map is
     * hidden, so code that uses it must check for null.
     */
    private LocationMapFragment mapFragment;

    private LinearLayout alertsListContainer;
    private ExpandableListView listView;
    private ExpandableListAdapter adapter;
    /**
     * The day forecasts shown as list groups. Only refreshGroupList fills it, and
     * ForecastListAdapter reads it directly through its fragment reference, so every change must
     * be followed by notifyDataSetChanged.
     */
    private ArrayList<DayForecast> groups = new ArrayList<DayForecast>();

    // Container layout ids created for each alert fragment
    private Map<Fragment, Integer> layoutIdByFragment = new HashMap<Fragment, Integer>();
    /**
     * Source of view ids for the alert containers. It starts at 0, so the first container gets id
     * 1, and it is never reset while the fragment lives. Ids are only looked up inside
     * alertsListContainer.
     */
    private int layoutIdCounter = 0;

    /**
     * The five alert fragments are created on the first resume and kept across pauses, so later
     * resumes re-add the same instances and find their earlier keys in layoutIdByFragment.
     */
    private CustomAlertListFragment customAlertFragment;
    private AlertListFragment alertFragment;
    private LocationAlertFragment lightningFragment;
    private HeavyRainAlertListFragment heavyRainFragment;
    private TropicalAlertListFragment tropicalFragment;

    private WHTTabbedForecastView tabbedForecastView;
    private View mapContainer;
    private FrameLayout alertsGroupContainer;

    private Button mapTabButton;
    private Button dailyTabButton;
    private Button hourlyTabButton;
    private WHTTabbedAlertBadgeButton alertsTabButton;

    /**
     * The "weatherIconStyle" config value as text. Only "1", "2" and "3" select a style branch in
     * loadStyleSettings.
     */
    private String iconStyle;

    /**
     * Maps a forecast icon name to an icon key. The adapter appends that key to "wxcond_flat_" to
     * name the drawable for a row.
     */
    private Map<String, Object> iconNames;

    // sub view style settings
    private int textColor;
    /**
     * Set together with hourlyIconSet and textColor in loadStyleSettings; the adapter uses
     * textColor on every day row.
     */
    private int iconSet;
    private int hourlyIconSet;

    /**
     * Set from the location manager in onActivityCreated and replaced by onLocationChanged. The
     * map, the alert fragments, the observer and refreshGroupList all read it.
     */
    private WDTLocation location;
    /**
     * The single Observer attached to location. onPause detaches it, and observeLocation detaches
     * it before creating a new one.
     */
    private Observer observer;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to
        // container itself.
        View view = inflater.inflate(R.layout.fragment_forecast_tabbed, container, false);
        // initViews also selects the map tab, so the fragment always opens on the map.
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadStyleSettings();
        // No observer is attached here; the first attachment comes from delayedLocationChange,
        // which onResume schedules afterwards.
        location = WDTLocationManager.getInstance().getSelectedLocation();
    }

    @Override
    public String getMediaType() {
        return "forecastTabbed";
    }

    @Override
    public void onResume() {
        super.onResume();
        // showMapFragment removes any earlier map first, so each resume shows a new map built for
        // the current location.
        showMapFragment();


        // Needs getView, so it must run after onCreateView. Because it runs on every resume, the
        // alert fragments are re-added each time.
        loadMediaConfig();

        // Rebuilds the day list at once from whatever megafeed the location already holds; the
        // list stays empty if there is none yet.
        refreshGroupList();
    }

    /**
     * The observer comes back only through onLocationChanged, which loadMediaConfig schedules on
     * the next resume. A pending scheduled call is cancelled here.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The pending runnable is cancelled first, so it cannot call onLocationChanged after the
        // pause and attach a new observer.
        HandlerUtil.removeCallbacks(delayedLocationChange);
        if(null != location) {
            location.deleteObserver(observer);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding removes the map entirely; showing builds a new one. The fullscreen map flow hides
        // this fragment and its back-stack pop shows it again, so both paths pass through here.
        if(hidden) {
            hideMapFragment();
        } else {
            showMapFragment();
        }
    }

    private void loadMediaConfig() {
        // Alerts: custom alerts, heavy rain, tropical, advisory/watch/warning, lightning
        alertsListContainer = (LinearLayout) getView().findViewById(R.id.alertsListContainer);

        // All five alert fragments go into one transaction. When containers are newly created,
        // this call order fixes their order in alertsListContainer: custom, heavy rain, tropical,
        // advisory, lightning.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        addCustomAlertFragment(fragmentTransaction);
        addHeavyRainFragment(fragmentTransaction);
        addTropicalFragment(fragmentTransaction);
        addAlertFragment(fragmentTransaction);
        addLightningFragment(fragmentTransaction);

        fragmentTransaction.commit();

        // Re-apply the current location to all alert fragments after a delay
        HandlerUtil.postDelayed(delayedLocationChange, WDTDate.MILLIS_PER_SECOND * 3);
    }

    /**
     * Reads the location field when it runs, not when it is posted, so a location changed during
     * the delay is the one applied.
     */
    private Runnable delayedLocationChange = new Runnable() {
        @Override
        public void run() {
            onLocationChanged(location);
        }
    };

    /**
     * On phones each alert container spans the full width; on other devices it is 300 dp wide,
     * converted to pixels and truncated to int. In both cases height wraps its content and -1
     * means no weight.
     */
    private int getFragmentLayoutId(ListFragment listFragment) {
        int layoutId;
        if (ConfigUtils.isPhone()) {
            layoutId = getOrCreateLayoutId(listFragment, alertsListContainer, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, -1);
        } else {
            layoutId = getOrCreateLayoutId(listFragment, alertsListContainer, (int) ConfigUtils.dpToPx(300.0F), LinearLayout.LayoutParams.WRAP_CONTENT, -1);
        }
        return layoutId;
    }

    private void addCustomAlertFragment(FragmentTransaction fragmentTransaction) {
        // Created only once; the instance and its container id are reused on later resumes.
        if(null == customAlertFragment) {
            customAlertFragment = new CustomAlertListFragment();
        }

        int customAlertFragmentlayoutId = getFragmentLayoutId(customAlertFragment);

        FragmentUtils.addFragment(fragmentTransaction, getActivity(), customAlertFragment, "locationCustomAlertList", customAlertFragmentlayoutId);
    }

    private void addHeavyRainFragment(FragmentTransaction fragmentTransaction) {
        if(null == heavyRainFragment) {
            heavyRainFragment = new HeavyRainAlertListFragment();
        }

        int heavyRainFragmentlayoutId = getFragmentLayoutId(heavyRainFragment);

        FragmentUtils.addFragment(fragmentTransaction, getActivity(), heavyRainFragment, "locationHeavyRainAlertList", heavyRainFragmentlayoutId);
    }

    private void addTropicalFragment(FragmentTransaction fragmentTransaction) {
        if(null == tropicalFragment) {
            tropicalFragment = new TropicalAlertListFragment();
        }

        int tropicalFragmentLayoutId = getFragmentLayoutId(tropicalFragment);

        // The tag string is used exactly as written here; any lookup by tag must match it.
        FragmentUtils.addFragment(fragmentTransaction, getActivity(), tropicalFragment, "locationTropicalaaThreatAlertList", tropicalFragmentLayoutId);
    }

    private void addAlertFragment(FragmentTransaction fragmentTransaction) {
        if(null == alertFragment) {
            alertFragment = new AlertListFragment();
        }

        int alertFragmentLayoutId = getFragmentLayoutId(alertFragment);

        FragmentUtils.addFragment(fragmentTransaction, getActivity(), alertFragment, "locationAlertList", alertFragmentLayoutId);
    }

    private void addLightningFragment(FragmentTransaction fragmentTransaction) {
        if(null == lightningFragment) {
            lightningFragment = new LocationAlertFragment();
        }

        int lightningFragmentLayoutId = getFragmentLayoutId(lightningFragment);

        FragmentUtils.addFragment(fragmentTransaction, getActivity(), lightningFragment, "lightningAlertList", lightningFragmentLayoutId);
    }

    // Reuses the fragment's container if it is still in the parent, else creates a new one
    private int getOrCreateLayoutId(Fragment fragment, LinearLayout parentLayout, int width, int height, int weight) {
        // A container is reused only when one was recorded for this fragment and is still a child
        // of parentLayout. After the view is recreated, the new alertsListContainer does not hold
        // the old id, so a new container is built.
        Integer layoutId = layoutIdByFragment.get(fragment);
        // Example: on the first resume the custom alert fragment has no entry, so the counter goes
        // from 0 to 1 and a container with id 1 is added. On the next resume with the same view,
        // id 1 is found and reused, and the counter stays at 1.
        if (layoutId == null || (parentLayout.findViewById(layoutId) == null)) {
            layoutIdCounter++;
            LinearLayout layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams linearLP = new LinearLayout.LayoutParams(width, height);
            // -1 is the sentinel for "no weight"; every call here passes -1, so the weight is
            // never set.
            if (weight != -1) {
                linearLP.weight = weight;
            }
            layout.setLayoutParams(linearLP);
            layout.setId(layoutIdCounter);
            parentLayout.addView(layout);
            layoutId = layout.getId();
            // Keyed by fragment instance; a rebuilt container overwrites the fragment's old entry.
            layoutIdByFragment.put(fragment, layoutId);
        }
        return layoutId;
    }

    /**
     * A new LocationMapFragment is created on each call and replaces the previous one. mapFragment
     * always points to the latest one, and hideMapFragment clears it.
     */
    private void showMapFragment() {
        hideMapFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // Built with the current location field; the second argument is passed as null.
        mapFragment = LocationMapFragment.newInstance(location, null);

        int topPaddingResId = R.dimen.locationMapPadding;
        int topPadding = getResources().getDimensionPixelSize(topPaddingResId);
        // The padding comes from the locationMapPadding dimension, already converted to pixels.
        mapFragment.setTopPadding(topPadding);
        transaction.add(R.id.mapFragmentContainer, mapFragment);

        mapFragment.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // mapFragment is checked again because hideMapFragment may have cleared it after
                // this listener was attached.
                if(null != location && null != mapFragment) {
                    WHTMapFragment fullscreenMap = new WHTMapFragment();
                    fullscreenMap.disableAll();
                    // The fullscreen map opens on the same location at the zoom the small map
                    // currently shows.
                    fullscreenMap.moveCameraTo(location, mapFragment.getCameraPosition().zoom);

                    FeatureParams config = getMediaConfig();
                    FeatureParams override = AppConfig.getInstance().getFeatureParams();
                    // The "Map" entry from the app-wide feature params, merged with this
                    // fragment's media config, takes precedence; without it the media config is
                    // used as is.
                    FeatureParams fullscreenConfig = resolveOverride(config, override, "Map");

                    if(null != fullscreenConfig) {
                        fullscreenMap.setConfig(fullscreenConfig);
                    }

                    // Uses the activity's fragment manager, not the child manager, so the
                    // fullscreen map covers fullScreenLayout. This fragment is hidden and the
                    // change is put on the back stack, so Back removes the fullscreen map and
                    // shows this fragment again.
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left, R.anim.transition_from_right, R.anim.transition_to_left);
                    ft.add(R.id.fullScreenLayout, fullscreenMap)
                            .hide(LocationForecastFragment.this)
                            .addToBackStack(null).commit();
                }
            }
        });

        transaction.commit();
    }

    /**
     * Returns the sub-params under key from override after merging config into them, or config
     * when there are none. Example: if override is null or has no "Map" entry, config is returned
     * unchanged.
     */
    private FeatureParams resolveOverride(FeatureParams config, FeatureParams override, String key) {
        FeatureParams fullscreenConfig = override != null ? override.getParams(key) : null;
        boolean hasOverride = fullscreenConfig != null;
        if(hasOverride) {
            fullscreenConfig.merge(config);
        }
        return hasOverride ? fullscreenConfig : config;
    }

    /**
     * The null check makes repeated calls harmless. Clearing the field also makes the map click
     * listener stop acting.
     */
    private void hideMapFragment() {
        if(null != mapFragment) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(mapFragment);
            transaction.commit();

            mapFragment = null;
        }
    }

    private void loadStyleSettings() {
        iconNames = PlistLoader.load("plist/weather_graphics.plist");

        // Concatenating with "" turns a missing config value into the text "null", which matches
        // none of the branches below, so the defaults set next remain.
        iconStyle = AppConfig.getInstance().getValue("weatherIconStyle") + "";
        iconStyle = iconStyle != null ? iconStyle : "2";

        // These are the defaults: style-1 text color and icon sets of 1. Any style other than "1",
        // "2" or "3" keeps them.
        textColor = getResources().getColor(R.color.forecast_text_color_style1);
        hourlyIconSet = 1;
        iconSet = 1;

        if(iconStyle.equals("1")) {
            textColor = getResources().getColor(R.color.forecast_text_color_style1);
            iconSet = getResources().getInteger(R.integer.forecast_iconset_for_style1);
            hourlyIconSet = getResources().getInteger(R.integer.forecast_hourly_icon_for_hourly_style1_use_iconset);
        } else if(iconStyle.equals("2")) {
            textColor = getResources().getColor(R.color.forecast_text_color_style2);
            iconSet = getResources().getInteger(R.integer.forecast_iconset_for_style2);
            hourlyIconSet = getResources().getInteger(R.integer.forecast_hourly_icon_for_hourly_style2_use_iconset);
        } else if(iconStyle.equals("3")) {
            textColor = getResources().getColor(R.color.forecast_text_color_style3);
            iconSet = getResources().getInteger(R.integer.forecast_iconset_for_style3);
            hourlyIconSet = getResources().getInteger(R.integer.forecast_hourly_icon_for_hourly_style3_use_iconset);
        }
    }

    private void initViews(View view) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        mapContainer = view.findViewById(R.id.mapFragmentContainer);
        alertsGroupContainer = (FrameLayout) view.findViewById(R.id.alertsGroupContainer);

        // Inflated without a parent and then added to fillerLinearLayout, so it gets the layout
        // params that addView supplies.
        tabbedForecastView = (WHTTabbedForecastView) inflater.inflate(R.layout.view_tabbed_forecast, null);
        tabbedForecastView.setOnTabClickListener(this);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.fillerLinearLayout);
        layout.addView(tabbedForecastView);

        // These ids are the same ones onTabClick switches on.
        mapTabButton = (Button) view.findViewById(R.id.button1);
        dailyTabButton = (Button) view.findViewById(R.id.button2);
        hourlyTabButton = (Button) view.findViewById(R.id.button3);
        alertsTabButton = (WHTTabbedAlertBadgeButton) view.findViewById(R.id.button4);

        // Must run before the tab is selected, because selectMapTab sets listView's visibility.
        initListView(view);

        onTabClick(view.findViewById(R.id.button1));
    }

    private void initListView(View view) {
        listView = (ExpandableListView) view.findViewById(R.id.listView);
        // Returning true consumes group clicks, so users cannot expand or collapse days; only the
        // daily and hourly tabs change expansion.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        listView.setHeaderDividersEnabled(true);
        listView.setGroupIndicator(null);
        listView.setSelector(android.R.color.transparent);

        listView.setScrollingCacheEnabled(true);
        listView.setSmoothScrollbarEnabled(true);

        // The adapter holds this fragment weakly and reads groups, iconNames, textColor, listView
        // and adapter from it.
        adapter = new ForecastListAdapter(this);
        listView.setAdapter(adapter);
    }

    private void expandAllGroups() {
        // Uses the group count at call time; groups added by a later refresh are not expanded by
        // this call.
        int count = adapter.getGroupCount();
        for(int i = 0; count > i; ++i) {
            listView.expandGroup(i);
        }
    }

    private void collapseAllGroups() {
        int count = adapter.getGroupCount();
        for(int i = 0; count > i; ++i) {
            listView.collapseGroup(i);
        }
    }

    /**
     * The selected tab gets black text on a white background. The other tabs get white text on the
     * shared tab drawable, and only the map container stays visible.
     */
    private void selectMapTab() {
        final int themePrimaryTextColor = Color.BLACK;
        final int themeSecondaryTextColor = Color.WHITE;
        final int themePrimaryBackgroundColor = Color.WHITE;

        mapTabButton.setTextColor(themePrimaryTextColor);
        dailyTabButton.setTextColor(themeSecondaryTextColor);
        hourlyTabButton.setTextColor(themeSecondaryTextColor);

        Drawable unselectedDrawable = ResourceUtil.getDrawable(com.valteno.android.whitelabel.R.drawable.button_tab_forecast);

        mapTabButton.setBackgroundColor(themePrimaryBackgroundColor);
        dailyTabButton.setBackground(unselectedDrawable);
        hourlyTabButton.setBackground(unselectedDrawable);
        alertsTabButton.setBackground(unselectedDrawable);
        alertsTabButton.setBadgeTextColor(themeSecondaryTextColor);

        mapContainer.setVisibility(View.VISIBLE);
        alertsGroupContainer.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Here the "secondary" color, black, marks the selected tab. Collapsing all groups leaves only
     * the day rows visible.
     */
    private void selectDailyTab() {
        final int themePrimaryTextColor = Color.WHITE;
        final int themeSecondaryTextColor = Color.BLACK;
        final int themePrimaryBackgroundColor = Color.WHITE;

        mapTabButton.setTextColor(themePrimaryTextColor);
        dailyTabButton.setTextColor(themeSecondaryTextColor);
        hourlyTabButton.setTextColor(themePrimaryTextColor);

        Drawable unselectedDrawable = ResourceUtil.getDrawable(com.valteno.android.whitelabel.R.drawable.button_tab_forecast);

        mapTabButton.setBackground(unselectedDrawable);
        dailyTabButton.setBackgroundColor(themePrimaryBackgroundColor);
        hourlyTabButton.setBackground(unselectedDrawable);
        alertsTabButton.setBackground(unselectedDrawable);
        alertsTabButton.setBadgeTextColor(themePrimaryTextColor);

        collapseAllGroups();

        alertsGroupContainer.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        mapContainer.setVisibility(View.GONE);
    }

    private void selectHourlyTab() {
        final int themePrimaryTextColor = Color.WHITE;
        final int themeSecondaryTextColor = Color.BLACK;
        final int themePrimaryBackgroundColor = Color.WHITE;

        mapTabButton.setTextColor(themePrimaryTextColor);
        dailyTabButton.setTextColor(themePrimaryTextColor);
        hourlyTabButton.setTextColor(themeSecondaryTextColor);

        Drawable unselectedDrawable = ResourceUtil.getDrawable(com.valteno.android.whitelabel.R.drawable.button_tab_forecast);

        mapTabButton.setBackground(unselectedDrawable);
        dailyTabButton.setBackground(unselectedDrawable);
        hourlyTabButton.setBackgroundColor(themePrimaryBackgroundColor);
        alertsTabButton.setBackground(unselectedDrawable);
        alertsTabButton.setBadgeTextColor(themePrimaryTextColor);

        // Expanding every group shows the hourly rows under each day that has hourly periods.
        expandAllGroups();

        alertsGroupContainer.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        mapContainer.setVisibility(View.GONE);
    }

    private void selectAlertsTab() {
        final int themePrimaryTextColor = Color.WHITE;
        final int themePrimaryBackgroundColor = Color.WHITE;

        mapTabButton.setTextColor(themePrimaryTextColor);
        dailyTabButton.setTextColor(themePrimaryTextColor);
        hourlyTabButton.setTextColor(themePrimaryTextColor);

        Drawable unselectedDrawable = ResourceUtil.getDrawable(com.valteno.android.whitelabel.R.drawable.button_tab_forecast);

        mapTabButton.setBackground(unselectedDrawable);
        dailyTabButton.setBackground(unselectedDrawable);
        hourlyTabButton.setBackground(unselectedDrawable);
        alertsTabButton.setBackgroundColor(themePrimaryBackgroundColor);
        alertsTabButton.setBadgeTextColor(Color.BLACK);

        onAlertsTabShown();

        listView.setVisibility(View.GONE);
        // Inside this container, updateAlertVisibility chooses between the alert list and the
        // no-alerts view.
        alertsGroupContainer.setVisibility(View.VISIBLE);
        mapContainer.setVisibility(View.GONE);
    }

    private void onAlertsTabShown() {
    }

    @Override
    public void onLocationChanged(WDTLocation location) {
        // Runs before the field is replaced, so the old observer is detached from the old
        // location, and before the megafeed check, so a location without a megafeed still gets
        // an observer.
        observeLocation(location);

        // Assigned after observeLocation, which still needs the old value in the field to detach
        // the old observer.
        this.location = location;

        // The map follows the new location even when no megafeed is loaded yet.
        if(null != mapFragment) {
            mapFragment.setLocation(location);
        }

        // The rest runs only once a megafeed exists; otherwise the alert fragments, badge and day
        // list keep their current state.
        if(null != location && null != location.getMegafeed()) {
            if(null != customAlertFragment) {
                customAlertFragment.setLocation(location);
            }

            if(null != heavyRainFragment) {
                heavyRainFragment.setLocation(location);
            }

            if(null != tropicalFragment) {
                tropicalFragment.setLocation(location);
            }

            if(null != alertFragment) {
                alertFragment.setLocation(location);
            }

            if(null != lightningFragment) {
                lightningFragment.setLocation(location);
            }

            updateAlertVisibility(location);

            if(null != alertsTabButton) {
                alertsTabButton.updateBadge(location);
            }

            // The list is rebuilt only while FragmentUtils.isActive reports this fragment active;
            // onResume rebuilds it otherwise.
            if(FragmentUtils.isActive(this)) {
                refreshGroupList();
            }
        }
    }

    /**
     * Shows the alert list when any alert exists and the no-alerts view otherwise. Example: 2
     * custom, 0 heavy rain, 1 tropical, 0 advisory, plus a lightning alert gives 2+0+1+0+1 = 4, so
     * the list is shown; a total of 0 shows the no-alerts view.
     */
    private void updateAlertVisibility(WDTLocation location) {
        if (location != null && null != alertsGroupContainer) {
            int nTotalAlerts = AlertCountUtil.getCustomAlertCount(location) +
                    AlertCountUtil.getHeavyRainAlertCount(location) +
                    AlertCountUtil.getTropicalAlertCount(location) +
                    AlertCountUtil.getAlertCount(location) +
                    (AlertCountUtil.hasLightningAlert(location) ? 1 : 0);

            int alertListVisibility = nTotalAlerts > 0 ? View.VISIBLE : View.GONE;
            int noAlertsVisibility = nTotalAlerts > 0 ? View.GONE : View.VISIBLE;

            View noAlertsGroup = alertsGroupContainer.findViewById(R.id.noActiveAlerts);
            View alertsListView = alertsGroupContainer.findViewById(R.id.alertsListScrollView);

            noAlertsGroup.setVisibility(noAlertsVisibility);
            alertsListView.setVisibility(alertListVisibility);
        }
    }

    /**
     * A null location does nothing, which leaves any earlier observer attached. Otherwise the
     * observer is detached from the location still held in the field, then a new one is attached
     * to the new location.
     */
    private void observeLocation(final WDTLocation location) {
        if(null != location) {
            if(null != observer && null != this.location) {
                this.location.deleteObserver(observer);
                observer = null;
            }

            // The observer captures the location parameter, not the field, so alert fragments
            // always receive the location it was registered on.
            observer = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    final WDTLocation.UpdateType updateType = (WDTLocation.UpdateType) data;

                    // Updates that arrive while the fragment is inactive are dropped; the next
                    // onLocationChanged pushes the full state again.
                    if(FragmentUtils.isActive(LocationForecastFragment.this)) {
                        switch(updateType) {
                            case ALERT:
                                if(null != alertFragment) {
                                    alertFragment.setLocation(location);
                                }
                                break;
                            case CUSTOM_ALERTS:
                                if(null != customAlertFragment) {
                                    customAlertFragment.setLocation(location);
                                }
                                break;
                            case LIGHTNING:
                                if(null != lightningFragment) {
                                    lightningFragment.setLocation(location);
                                }
                                break;
                            case HEAVY_RAIN:
                                if(null != heavyRainFragment) {
                                    heavyRainFragment.setLocation(location);
                                }
                                break;
                            case TROPICAL_THREAT:
                                if(null != tropicalFragment) {
                                    tropicalFragment.setLocation(location);
                                }
                                break;
                            // A new megafeed rebuilds the day list from the location field.
                            case MEGAFEED:
                                refreshGroupList();
                                break;
                            default:
                                break;
                        }
                    }
                }
            };

            // The return values are discarded. These calls happen before addObserver, so any
            // notification they raise at once does not reach this observer.
            location.getMegafeed();
            location.getAlerts();
            location.getCustomAlerts();
            location.getLightningStrikes();
            location.getHeavyRainAlerts();
            location.getTropicalAlerts();
            location.getObservations();

            location.addObserver(observer);
        }
    }

    private void refreshGroupList() {
        // Cleared first, so a null location, megafeed or forecast list leaves the list empty
        // instead of showing stale days.
        groups.clear();

        if(null != location && null != location.getMegafeed()) {
            List<DayForecast> forecasts = location.getMegafeed().getDailyForecasts();

            if(null != forecasts) {
                final int count = forecasts.size();
                for(int index = 0; count > index; ++index) {
                    DayForecast forecast = forecasts.get(index);
                    groups.add(forecast);
                }
            }
        }

        ((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
    }

    @Override
    public void onTabClick(View v) {
        // Any other id is ignored and leaves the current tab as it is.
        switch(v.getId()) {
            case R.id.button1:
                selectMapTab();
                break;
            case R.id.button2:
                selectDailyTab();
                break;
            case R.id.button3:
                selectHourlyTab();
                break;
            case R.id.button4:
                selectAlertsTab();
                break;
        }
    }

    /**
     * Static, holding the fragment through a WeakReference; once the fragment is collected, the
     * group count is 0 and getGroup returns null.
     */
    public static class ForecastListAdapter extends BaseExpandableListAdapter {
        private int headerColor1 = 0;
        private int headerColor2 = 0;
        private int headerSelectedColor = 0;

        private WeakReference<LocationForecastFragment> fragmentRef;
        LayoutInflater inflater;

        public ForecastListAdapter(LocationForecastFragment fragment) {
            fragmentRef = new WeakReference<LocationForecastFragment>(fragment);
            // The inflater is taken from the activity at construction, so the fragment must
            // already be attached when the adapter is created.
            inflater = fragment.getActivity().getLayoutInflater();

            headerColor1 = ResourceUtil.getColor(R.color.forecast_header_color_1);
            headerColor2 = ResourceUtil.getColor(R.color.forecast_header_color_2);

            headerSelectedColor = ResourceUtil.getColor(R.color.forecast_header_selected);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The list calls this only for positions below getChildrenCount, which is 0 when a day
            // has no hourly periods.
            DayForecast group = (DayForecast) getGroup(groupPosition);
            return group.getHourlyPeriods().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            DayForecast group = (DayForecast) getGroup(groupPosition);
            List<HourlyPeriod> hours = group.getHourlyPeriods();
            return hours == null ? 0 : hours.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            LocationForecastFragment forecastFragment = fragmentRef.get();
            return forecastFragment == null ? null : forecastFragment.groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            LocationForecastFragment forecastFragment = fragmentRef.get();
            return forecastFragment == null ? 0 : forecastFragment.groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are positions, and hasStableIds reports them as stable.
            return groupPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Hourly rows reuse recycled child views through the holder and fill only title, icon,
            // chance, temperature and the wind fields.
            View v = convertView;

            ViewHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.listitem_forecast_hourly, parent, false);

                holder = new ViewHolder();
                holder.title = (TextView) v.findViewById(R.id.forecastTitle);
                holder.icon = (ImageView) v.findViewById(R.id.wxIcon);
                holder.popPct = (TextView) v.findViewById(R.id.popPct);
                holder.maxTemp = (TextView) v.findViewById(R.id.maxTemp);
                holder.windDirIcon = (ImageView) v.findViewById(R.id.wxWindDirIcon);
                holder.windSpeed = (TextView) v.findViewById(R.id.windSpeed);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            HourlyPeriod hourData = (HourlyPeriod) getChild(groupPosition, childPosition);
            WDTDate hour = hourData.getTime();

            // When the time is null, the title keeps the text of a recycled row.
            if(hour != null) {
                // In SimpleDateFormat letters, "h a" renders 15:00 as "3 PM"; the hour is
                // formatted in the date's own time zone.
                String hourPattern = "h a";
                com.valteno.android.common.dates.DateFormatter hourFormatter = new com.valteno.android.common.dates.DateFormatter(hourPattern, hour.getTimeZone());
                String hourTxt = hourFormatter.format(hour);
                holder.title.setText(hourTxt);
            }

            String icon = hourData.getIconName();
            Number popPercent = hourData.getPrecipitationChance();
            String temp = hourData.getTemperature();

            // A null chance becomes empty, so the row shows just "%". A chance formatted as "40"
            // shows "40%".
            String pop = popPercent != null ? AppInitializer.formatNumber(popPercent) : "";
            String windSpeed = hourData.getWindSpeed();

            holder.maxTemp.setText(temp);
            holder.popPct.setText(pop + "%");
            holder.windSpeed.setText(windSpeed);

            // The arrow drawable is rotated by this heading value.
            final float windHeading = hourData.getWindDirection().floatValue();

            ImageUtils.setRotatedImage(holder.windDirIcon, com.valteno.android.whitelabel.R.drawable.winddir_arrow_light, windHeading);

            final LocationForecastFragment forecastFragment = fragmentRef.get();

            // With an empty icon name the icon is left alone, so a recycled row keeps its previous
            // image.
            if (StringUtil.isNotEmpty(icon)) {
                // The mapped key is appended to "wxcond_flat_"; for example, key "7" gives
                // "wxcond_flat_7". A name with no entry yields "wxcond_flat_null" through string
                // concatenation.
                String iconListKey = forecastFragment.iconNames.get(icon) + "";
                String iconImage = "wxcond_flat_" + iconListKey;

                holder.icon.setImageResource(ResourceUtil.getIdentifier(iconImage, "drawable"));
            }

            v.setBackgroundResource(R.color.hourly_forecast_color);

            return v;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView;

            ViewHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.listitem_forecast_daily, parent, false);

                holder = new ViewHolder();
                holder.title = (TextView) v.findViewById(R.id.forecastTitle);
                holder.icon = (ImageView) v.findViewById(R.id.wxIcon);
                holder.popPct = (TextView) v.findViewById(R.id.popPct);
                holder.maxTemp = (TextView) v.findViewById(R.id.maxTemp);
                holder.minTemp = (TextView) v.findViewById(R.id.minTemp);
                holder.tempSlash = (TextView) v.findViewById(R.id.tempSlash);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }


            DayForecast group = (DayForecast) getGroup(groupPosition);

            String icon = group.getIconName();
            String groupName = group.getName();
            Number popPercent = group.getPrecipitationChance();

            // Null name and icon become empty text, so the title is blank and the icon lookup uses
            // the empty key.
            if(icon == null) {
                icon = "";
            }

            if(groupName == null) {
                groupName = "";
            }

            String maxTemp = group.getMaxTemp();
            String minTemp = group.getMinTemp();
            String pop = popPercent != null ? AppInitializer.formatNumber(popPercent) : "";

            holder.title.setText(groupName);
            holder.maxTemp.setText(maxTemp);
            holder.minTemp.setText(minTemp);
            holder.popPct.setText(pop + "%");

            final LocationForecastFragment forecastFragment = fragmentRef.get();

            // Unlike hourly rows, the lookup runs even for an empty icon name.
            String iconListKey = forecastFragment.iconNames.get(icon) + "";
            String iconImage = "wxcond_flat_" + iconListKey;

            holder.icon.setImageResource(ResourceUtil.getIdentifier(iconImage, "drawable"));
            holder.title.setTextColor(forecastFragment.textColor);
            holder.maxTemp.setTextColor(forecastFragment.textColor);
            holder.minTemp.setTextColor(forecastFragment.textColor);
            holder.popPct.setTextColor(forecastFragment.textColor);
            holder.tempSlash.setTextColor(forecastFragment.textColor);

            // A day is highlighted only while it is expanded and has hourly rows, which in
            // practice means the hourly tab. Otherwise it takes the alternating color.
            if(forecastFragment.listView.isGroupExpanded(groupPosition) && (forecastFragment.adapter.getChildrenCount(groupPosition) > 0)) {
                v.setBackgroundColor(headerSelectedColor);
            } else {
                v.setBackgroundColor(getGroupColor(groupPosition));
            }

            return v;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Even positions take headerColor1 and odd positions headerColor2; for example, 0 gives
         * color 1 and 3 gives color 2.
         */
        public int getGroupColor(int position) {
            int color;

            if(position % 2 == 0) {
                color = headerColor1;
            } else {
                color = headerColor2;
            }

            return color;
        }

        /**
         * One holder type serves both row kinds: day rows fill minTemp and tempSlash, hourly rows
         * fill windDirIcon and windSpeed, and both fill the first four fields.
         */
        class ViewHolder {
            TextView title;
            ImageView icon;

            TextView popPct;
            TextView maxTemp;

            TextView minTemp;
            TextView tempSlash;

            ImageView windDirIcon;
            TextView windSpeed;
        }
    }
}
