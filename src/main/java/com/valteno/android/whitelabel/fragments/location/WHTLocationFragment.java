/*
 * Shows the weather view for the selected location as a stack of child fragments inside one
 * content layout: current conditions, alert lists, a main forecast, audio and video. onResume adds
 * or re-attaches the children in one transaction, subscribes to the location manager and to the
 * shown WDTLocation, and starts or resumes a RefreshTimer; onPause removes both subscriptions and
 * pauses the timer. Manager and per-location notifications both lead into updateView,
 * refreshAlerts and updateCurrentConditions, which push the current location into each child and
 * update the header title and badge count. Push alerts go to the matching child, or wait in a
 * pending field until the next resume.
 */
package com.valteno.android.whitelabel.fragments.location;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.alert.AlertListFragment;
import com.valteno.android.whitelabel.fragments.location.audioForecast.AudioForecastFragment;
import com.valteno.android.whitelabel.fragments.location.customAlert.CustomAlertListFragment;
import com.valteno.android.whitelabel.fragments.location.forecast.CurrentConditionsFragment;
import com.valteno.android.whitelabel.fragments.location.forecast.ForecastDefaultFragment;
import com.valteno.android.whitelabel.fragments.location.forecast.ForecastUpdatable;
import com.valteno.android.whitelabel.fragments.location.forecast.LocationForecastFragment;
import com.valteno.android.whitelabel.fragments.location.heavyRain.HeavyRainAlertListFragment;
import com.valteno.android.whitelabel.fragments.location.lightning.LocationAlertFragment;
import com.valteno.android.whitelabel.fragments.location.tropical.TropicalAlertListFragment;
import com.valteno.android.whitelabel.fragments.social.WHTSocialWeatherActivity;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import unnamed.ActivityLauncher;
import unnamed.AlertSummary;
import unnamed.AppConfig2;
import unnamed.AppInitializer;
import unnamed.ConfigUtils;
import unnamed.DebugLog;
import unnamed.FeatureParams;
import unnamed.FragmentFactory;
import unnamed.FragmentUtils;
import unnamed.MediaFragment;
import unnamed.PushMessage;
import unnamed.RefreshTimer;
import unnamed.StringUtil;
import unnamed.TimingConstants;

/**
 * Fragment class displaying a specific location view.
 */
public class WHTLocationFragment extends MediaFragment
{

	/**
	 * After onCreateView all six section layout fields point at contentLayout, so every child
	 * container is appended to one list in the order it is first added.
	 */
	private LinearLayout mainContentLayout;
	private LinearLayout alertsLayout;
	private LinearLayout customAlertsLayout;
	private LinearLayout currentConditionsLayout;
	private LinearLayout videoLayout;
	private LinearLayout contentLayout;
	private View loadProgressView;

	/**
	 * Period handed to the RefreshTimer, whose runnable re-subscribes to the shown location on
	 * each tick.
	 */
	private final long refreshInterval = TimingConstants.REFRESH_INTERVAL;
	private RefreshTimer refreshTimer;

	/**
	 * Push alert received while the children were not ready; a newer one replaces it, and onResume
	 * dispatches and clears it.
	 */
	private WDTPushAlert pendingPushAlert;

	/**
	 * Location currently shown; observeLocation removes locationObserver from this field, so it
	 * must still hold the previously observed location when observeLocation runs.
	 */
	private WDTLocation location;
	private Observer locationObserver;

	private WHTHeaderBar headerBar;

	// static map support
	private int defaultMapType;
	private float defaultZoomLevel;

	// video forecast support
	private String videoForecastUrl;
	private boolean liveVideoEnabled;

	private boolean socialReportsEnabled;

	/**
	 * Children are created on demand by the add methods and kept across resumes; only mainFragment
	 * and audioFragment are dropped on hide and rebuilt on show.
	 */
	private CurrentConditionsFragment currentConditionsFragment;
	private AlertListFragment alertFragment;
	private CustomAlertListFragment customAlertFragment;
	private HeavyRainAlertListFragment heavyRainFragment;
	private TropicalAlertListFragment tropicalFragment;
	private LocationAlertFragment lightningFragment;
	private LiveVideoFragment liveVideoFragment;
	private AudioForecastFragment audioFragment;

    private boolean showMap;
    private boolean useCustomTitleView = false;
    private Fragment mainFragment;


	private FeatureParams forecastOverride;

	private int defaultIndex = -1;

	/**
	 * Container id for the video fragment, computed on the first pass that adds it and reused
	 * afterwards.
	 */
	private int liveVideoViewId = -1;

	/**
	 * Source of container view ids; it is incremented before use, so the first container gets id
	 * 1, the next 2, and so on.
	 */
	private int layoutIdCounter = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		// Map, video, social and layout settings are read before the view is built, since
		// configureHeader and the add methods depend on them.
		loadMediaConfig();

		View v = inflater.inflate(R.layout.fragment_weather, container, false);

		contentLayout = (LinearLayout)v.findViewById(R.id.contentLayout);
		loadProgressView = v.findViewById(R.id.loadProgressView);
		currentConditionsLayout = contentLayout;
		mainContentLayout = contentLayout;
		alertsLayout = contentLayout;
		customAlertsLayout = contentLayout;
		videoLayout = contentLayout;

        // While location is still null this only resets the header; updateView calls it again
        // after assigning a location.
        configureHeader();

        return v;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public String getMediaType()
	{
		return "Location";
	}

	@Override
	public void onResume()
	{
        super.onResume();

        // Children are attached before the location is applied, so updateView finds them non-null
        // and refreshAlerts can use currentConditionsFragment.
        updateFragments();

		WDTLocationManager.getInstance().addObserver(locationListObserver);
		Log.d("WHTLoc", "WDTLocationManager.getInstance().addObserver(mLocationListObserver)");

		WDTLocation loc = WDTLocationManager.getInstance().getSelectedLocation();
		// The manager's selected location is applied at once instead of waiting for a SELECTED
		// notification; a null selection leaves the view unchanged.
		updateView(loc);

		// Created on the first resume and only resumed afterwards, so one RefreshTimer instance
		// serves the fragment's lifetime.
		if(refreshTimer == null)
		{
			refreshTimer = new RefreshTimer(refreshRunnable, refreshInterval);
		}
		else
		{
			refreshTimer.resume();
		}

		// Dispatched last, after updateView has set location, because the show methods fall back
		// to location when a child fragment is missing.
		if(pendingPushAlert != null)
		{
			dispatchPushAlert(pendingPushAlert);
			pendingPushAlert = null;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Both subscriptions are dropped while paused; locationObserver keeps its reference, and
		// the next observeLocation deletes it from location again before making a new one.
		WDTLocationManager.getInstance().deleteObserver(locationListObserver);
		if (location != null)
		{
			location.deleteObserver(locationObserver);
		}

		if(refreshTimer != null)
		{
			refreshTimer.pause();
		}
	}

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        // Hiding detaches and forgets the main and audio fragments, so on show createMainFragment
        // and addAudioFragment build fresh ones for the location selected at that time.
        if(hidden)
        {
            FragmentUtils.detachFragment(this, mainFragment);
            FragmentUtils.detachFragment(this, audioFragment);

            mainFragment = null;
            audioFragment = null;
        }
        else
        {
            this.updateFragments();

            // The header is reset and rebuilt each time the fragment becomes visible.
            this.configureHeader();
        }
    }

    private void configureHeader()
    {
        // With no activity, headerBar becomes null and nothing else happens.
        WHTMainActivity act = (WHTMainActivity) getActivity();
        headerBar = act != null ? act.getHeaderBar() : null;

        if (headerBar != null)
        {
            headerBar.reset();

            // The report button is added only when social reports are enabled and the shown
            // location is the device's current location.
            boolean showsCurrentLocation = location != null && location.isCurrentLocation();

            if (socialReportsEnabled && showsCurrentLocation)
            {
                ImageView reportBtn = new ImageView(act);
                reportBtn.setAdjustViewBounds(true);
                reportBtn.setImageResource(com.valteno.android.whitelabel.R.drawable.interface_report_weather);

                // The button is 35 dp square converted to pixels, while rightMargin is set in raw
                // pixels.
                int size = (int) ConfigUtils.dpToPx(35.0F);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);

                params.rightMargin = 5;

                reportBtn.setLayoutParams(params);

                headerBar.addButton(reportBtn);

                reportBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openSocialWeather();
                    }
                });
            }

            if (location != null)
            {
                // A null name becomes an empty title, clearing any previous title.
                String title = location.getName() != null ? location.getName() : "";

                headerBar.setTitle(title);
            }
        }
    }

	/**
	 * Returns the id of the container that holds fragment inside baseLayout, adding a new
	 * LinearLayout child of the given size when the fragment has no id yet or its container is no
	 * longer in baseLayout, as after onCreateView inflates a new view. Example: three fragments
	 * get ids 1, 2 and 3; after a new view is inflated, id 1 is not found, so that fragment gets a
	 * new container with id 4. A weight of -1 means no weight is set.
	 */
	private int getLayoutIdFor(Fragment fragment, LinearLayout baseLayout, int width, int height, int weight)
	{
		int id;

		Integer layoutId = fragmentLayoutIds.get(fragment);

		if(layoutId == null || baseLayout.findViewById(layoutId) == null) // first occurrence for fragment in layout
		{
			layoutIdCounter++;

			LinearLayout fragContainer = new LinearLayout(getActivity());

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			if(weight != -1)
			{
				params.weight = weight;
			}

			fragContainer.setLayoutParams(params);
			fragContainer.setId(layoutIdCounter);

			// Appending here fixes the vertical order: containers appear in the order their
			// fragments are first placed.
			baseLayout.addView(fragContainer);

			fragmentLayoutIds.put(fragment, layoutIdCounter);

			id = fragContainer.getId();
		}
		else
		{
			id = layoutId.intValue();
		}

        return(id);
	}

    private void updateFragments()
    {
        // All children are added in this one transaction, which is committed at the end.
        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();

		// With the special collection layout only current conditions, the main forecast, audio and
		// video are added; the five alert lists are skipped.
		boolean isABCLocation = "ABCLocation".equals(collectionLayout);

        this.addCurrentConditionsFragment(ft);

		if (!isABCLocation)
		{
			this.addCustomAlertsFragment(ft);
			this.addHeavyRainFragment(ft);
			this.addTropicalFragment(ft);
			this.addAlertsFragment(ft);
			this.addLightningFragment(ft);
		}

        this.addMainFragment(ft);

        this.addAudioFragment(ft);
        this.addVideoFragment(ft);

        ft.commit();
    }

	private void addCurrentConditionsFragment(FragmentTransaction fragmentTransaction)
	{
		if (currentConditionsFragment == null)
		{
			currentConditionsFragment = new CurrentConditionsFragment();
			// The header flag is set once at creation from isTrackingEnabled; an existing instance
			// keeps its value.
			currentConditionsFragment.setShowHeader(isTrackingEnabled());

		}

		int id = getLayoutIdFor(currentConditionsFragment, currentConditionsLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, -1);
		FragmentUtils.addFragment(fragmentTransaction, getActivity(), currentConditionsFragment, "currentConditionsSummary", id);
	}

	private void addAlertsFragment(FragmentTransaction fragmentTransaction)
	{
		if (alertFragment == null)
		{
			alertFragment = new AlertListFragment();
		}

		int id;

		// Phones give the list the full width; other devices give it a fixed 300 dp column
		// converted to pixels.
		if (ConfigUtils.isPhone())
		{
			id = getLayoutIdFor(alertFragment, alertsLayout, LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, -1);
		}
		else
		{
			id = getLayoutIdFor(alertFragment, alertsLayout, (int)ConfigUtils.dpToPx(300.0F), ViewGroup.LayoutParams.WRAP_CONTENT, -1);
		}

		FragmentUtils.addFragment(fragmentTransaction, getActivity(), alertFragment, "locationAlertList", id);
	}

	private void addCustomAlertsFragment(FragmentTransaction fragmentTransaction)
	{
		if (customAlertFragment == null)
		{
			customAlertFragment = new CustomAlertListFragment();
		}

		int id;

		if (ConfigUtils.isPhone())
		{
			id = getLayoutIdFor(customAlertFragment, customAlertsLayout, LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, -1);
		}
		else
		{
			id = getLayoutIdFor(customAlertFragment, customAlertsLayout, (int)ConfigUtils.dpToPx(300.0F), ViewGroup.LayoutParams.WRAP_CONTENT, -1);
		}

		FragmentUtils.addFragment(fragmentTransaction, getActivity(), customAlertFragment, "locationCustomAlertList", id);
	}

	private void addHeavyRainFragment(FragmentTransaction fragmentTransaction)
	{
		if (heavyRainFragment == null)
		{
			heavyRainFragment = new HeavyRainAlertListFragment();
		}

		int id;

		if (ConfigUtils.isPhone())
		{
			// Heavy rain and tropical lists are placed through customAlertsLayout, which is the
			// same contentLayout as every other section.
			id = getLayoutIdFor(heavyRainFragment, customAlertsLayout, LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, -1);
		}
		else
		{
			id = getLayoutIdFor(heavyRainFragment, customAlertsLayout, (int)ConfigUtils.dpToPx(300.0F), ViewGroup.LayoutParams.WRAP_CONTENT, -1);
		}

		FragmentUtils.addFragment(fragmentTransaction, getActivity(), heavyRainFragment, "locationHeavyRainAlertList", id);
	}

	private void addTropicalFragment(FragmentTransaction fragmentTransaction)
	{
		if (tropicalFragment == null)
		{
			tropicalFragment = new TropicalAlertListFragment();
		}

		int id;

		if (ConfigUtils.isPhone())
		{
			id = getLayoutIdFor(tropicalFragment, customAlertsLayout, LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, -1);
		}
		else
		{
			id = getLayoutIdFor(tropicalFragment, customAlertsLayout, (int)ConfigUtils.dpToPx(300.0F), ViewGroup.LayoutParams.WRAP_CONTENT, -1);
		}

		FragmentUtils.addFragment(fragmentTransaction, getActivity(), tropicalFragment, "locationTropicalaaThreatAlertList", id);
	}

	private void addLightningFragment(FragmentTransaction fragmentTransaction)
	{
		if (lightningFragment == null)
		{
			lightningFragment = new LocationAlertFragment();
		}

		int id;

		if (ConfigUtils.isPhone())
		{
			id = getLayoutIdFor(lightningFragment, alertsLayout, LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, -1);
		}
		else
		{
			id = getLayoutIdFor(lightningFragment, alertsLayout, (int)ConfigUtils.dpToPx(300.0F), ViewGroup.LayoutParams.WRAP_CONTENT, -1);
		}

		FragmentUtils.addFragment(fragmentTransaction, getActivity(), lightningFragment, "lightningAlertList", id);
	}

    private void addMainFragment(FragmentTransaction fragmentTransaction)
    {
        // createMainFragment returns the existing main fragment when there is one, so a new one is
        // built only after creation or after hiding.
        this.mainFragment = this.createMainFragment();

        // An excluded location without a registered asset fragment has no main fragment.
        if (this.mainFragment == null)
        {
            return;
        }

        int id = getLayoutIdFor(this.mainFragment, mainContentLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, -1);

        FragmentUtils.addFragment(fragmentTransaction, getActivity(), this.mainFragment, this.mainFragment.getTag(), id);
    }

	private void addAudioFragment(FragmentTransaction fragmentTransaction)
	{
		// Audio is added only when AppConfig2 enables it and the selected location's id is not
		// excluded; otherwise nothing is added and any existing audioFragment is left untouched.
		boolean addAudio = AppConfig2.getInstance().isAudioForecastEnabled() && !isAudioLocationExcluded();

		if(addAudio)
		{
			if (audioFragment == null)
			{
				// The audio fragment is bound to location at creation; later location changes
				// reach it through onLocationChanged in updateView.
				audioFragment = AudioForecastFragment.newInstance(location);
			}

			int id = getLayoutIdFor(audioFragment, mainContentLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, -1);

			FragmentUtils.addFragment(fragmentTransaction, getActivity(), audioFragment, "audioForecast", id);
		}
	}

	private void addVideoFragment(FragmentTransaction fragmentTransaction)
	{
        // Both config loaders set liveVideoEnabled to false, so with these settings the method
        // takes the removal branch, which acts only if a video fragment already exists.
        boolean add = liveVideoEnabled && videoForecastUrl != null;

        if (add)
        {
			if (liveVideoFragment == null)
			{
				FeatureParams fp = getMediaConfig();
				// The analytics push message comes from the media config when there is one, else
				// null is passed.
				PushMessage analytics = fp != null ? fp.getPushMessage("analytics") : null;

				liveVideoFragment = LiveVideoFragment.newInstance(videoForecastUrl, analytics);
			}

			if (liveVideoViewId == -1)
			{
				liveVideoViewId = getLayoutIdFor(liveVideoFragment, videoLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, -1);
			}

            FragmentUtils.addFragment(fragmentTransaction, getActivity(), liveVideoFragment, "liveVideo", liveVideoViewId);
        }
        else if (liveVideoFragment != null)
        {
			removeFragment(fragmentTransaction, liveVideoFragment);
        }
    }

	// utility for removing fragments
	private void removeFragment(FragmentTransaction fragmentTransaction, Fragment fragment)
	{
		// Removes the fragment's container view from contentLayout and the fragment itself from
		// the transaction; the fragment's view must exist for the parent lookup.
		if (fragment != null)
		{
			ViewGroup parent = (ViewGroup)fragment.getView().getParent();
			contentLayout.removeView(parent);
			fragmentTransaction.remove(fragment);
		}
	}

	//============================================================
    // OBSERVERS
    //============================================================

	private Observer locationListObserver = new Observer()
	{
		@Override
		public void update(Observable observable, Object o)
		{
			// isAdded drops notifications that arrive while the fragment is not attached;
			// arguments that are not a manager UpdateType are ignored.
			if (isAdded() && (o instanceof WDTLocationManager.UpdateType))
			{
				WDTLocationManager.UpdateType locEvent = (WDTLocationManager.UpdateType) o;

				if (locEvent == WDTLocationManager.UpdateType.SELECTED)
				{
					WDTLocation selLoc = WDTLocationManager.getInstance().getSelectedLocation();
					Log.d("WHTLoc", String.format("mLocationListObserver.EnumChangedLocation - %s", selLoc != null ? selLoc.getName() : null));
					updateView(selLoc);
				}
				else if (locEvent == WDTLocationManager.UpdateType.CURRENT)
				{
					WDTLocation selLoc = WDTLocationManager.getInstance().getSelectedLocation();
					WDTLocation currLoc = WDTLocationManager.getInstance().getCurrentLocation();

					// A change of the current location matters only when the current location is
					// also the selected one; that location is then re-applied.
					if (selLoc != null && selLoc.equals(currLoc))
					{
						updateView(currLoc);
					}
				}
			}
		}
	};

	/**
	 * Moves locationObserver to loc: removes the old observer from location, builds a new one that
	 * maps data updates to refreshAlerts or updateCurrentConditions, calls each data getter of
	 * loc, and subscribes. A null loc keeps the existing subscription.
	 */
	private void observeLocation(WDTLocation loc)
    {
        if (loc != null)
        {
            if (locationObserver != null)
            {
				// This uses the location field, not loc, which is why updateView calls
				// observeLocation before it assigns location.
				location.deleteObserver(locationObserver);
                locationObserver = null;
            }

            locationObserver = new Observer()
            {
                @Override
                public void update(Observable observable, Object o)
                {
                    // Notifications must pass a WDTLocation.UpdateType; any other argument makes
                    // this cast throw.
                    WDTLocation.UpdateType updateType = (WDTLocation.UpdateType) o;

                    // Updates that arrive before the fragment is ready are dropped; the next
                    // updateView applies all data again.
                    if(FragmentUtils.isFragmentReady(WHTLocationFragment.this))
                    {
                        switch (updateType)
                        {
                            case ALERT:
                            case CUSTOM_ALERTS:
                            case LIGHTNING:
                            case HEAVY_RAIN:
                            case TROPICAL_THREAT:
                                refreshAlerts();
                                break;
                            case MEGAFEED:
                                updateCurrentConditions();
                                break;

                            default:
                                // do nothing
                                break;
                        }
                    }
                }
            };

            // Each getter is called and its result discarded before the observer is added.
            loc.getMegafeed();
            loc.getAlertSummary();
            loc.getLightningStrikes();
            loc.getCustomAlerts();
            loc.getHeavyRainAlerts();
            loc.getTropicalAlerts();
            loc.getAudioForecast();

            loc.addObserver(locationObserver);
        }
    }

    /**
     * Makes loc the shown location: re-subscribes to it, rebuilds the header, and, when the
     * fragment is ready, pushes loc into every existing child before refreshing alerts and current
     * conditions. A null loc changes nothing.
     */
    private void updateView(WDTLocation loc)
    {
        if(loc != null)
		{
			Log.d("WHTLoc", String.format("WHTLocationFragment.updateView - %s", loc.getName()));

			// This must come before location = loc so the old observer is removed from the
			// previous location rather than the new one.
			observeLocation(loc);

			location = loc;
			configureHeader();

			if(FragmentUtils.isFragmentReady(WHTLocationFragment.this))
			{
				if (alertFragment != null)
				{
					alertFragment.setLocation(loc);
				}

				if (customAlertFragment != null)
				{
					customAlertFragment.setLocation(loc);
				}

				if (lightningFragment != null)
				{
					lightningFragment.setLocation(loc);
				}

				if (heavyRainFragment != null)
				{
					heavyRainFragment.setLocation(loc);
				}

				if (tropicalFragment != null)
				{
					tropicalFragment.setLocation(loc);
				}

				if (currentConditionsFragment != null)
				{
					currentConditionsFragment.setLocation(loc);
				}

				if(audioFragment != null)
				{
					audioFragment.onLocationChanged(loc);
				}

                if(mainFragment != null && mainFragment instanceof ForecastUpdatable)
                {
                    ((ForecastUpdatable)mainFragment).onLocationChanged(location);
                }

				if (loadProgressView != null)
				{
					// Made visible here, then hidden again by refreshAlerts later in this same
					// call.
					loadProgressView.setVisibility(View.VISIBLE);
				}

                if (headerBar != null)
                {
                    headerBar.setTitle(location.getName());
                }

				// The forecast override from the media config is applied only once the location
				// has megafeed data.
				if(location.getMegafeed() != null)
				{
					location.getMegafeed();
					AppInitializer.applyOverride(forecastOverride);
				}

				refreshAlerts();

				updateCurrentConditions();
			}
		}
    }

	/**
	 * Pushes location into current conditions and into a ForecastUpdatable main fragment, and
	 * hides the progress view once megafeed data exists; needs location and loadProgressView to be
	 * non-null whenever currentConditionsFragment exists.
	 */
	private void updateCurrentConditions()
	{
		if (currentConditionsFragment != null)
		{
			currentConditionsFragment.setLocation(location);

            if(mainFragment != null && mainFragment instanceof ForecastUpdatable)
            {
                ((ForecastUpdatable)mainFragment).onLocationChanged(location);
            }

			if (location.getMegafeed() != null)
			{
				loadProgressView.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Re-applies location to current conditions and to each existing alert list, reports the alert
     * count as the badge and hides the progress view. It needs currentConditionsFragment, location
     * and loadProgressView non-null, which holds once updateFragments and updateView have run.
     */
    private void refreshAlerts()
    {
        currentConditionsFragment.setLocation(location);

        if (alertFragment != null)
        {
            alertFragment.setLocation(location);
        }

        if (customAlertFragment != null)
        {
            customAlertFragment.setLocation(location);
        }

        if (lightningFragment != null)
        {
            lightningFragment.setLocation(location);
        }

        if (heavyRainFragment != null)
        {
            heavyRainFragment.setLocation(location);
        }

        if (tropicalFragment != null)
        {
            tropicalFragment.setLocation(location);
        }

        // Badge example: a summary with 3 alerts reports 3 to listener; a location with no summary
        // reports 0, clearing the badge.
        AlertSummary overallSummary = location.getAlertSummary();
        if(overallSummary != null)
        {
            listener.onBadgeCountChanged(this, overallSummary.getAlertCount());
        }
        else
        {
            listener.onBadgeCountChanged(this, 0);
        }

		loadProgressView.setVisibility(View.GONE);
    }

    //============================================================
    // CONFIGS
    //============================================================

	public void loadMediaConfig()
	{
		// Without mediaConfig every setting keeps its current value.
		if (mediaConfig != null)
		{
			// Map defaults are type 0 and zoom 8, replaced only by keys present in the map params.
			defaultMapType = 0;
			defaultZoomLevel = 8;

			FeatureParams fp = mediaConfig.getParams("map");
			if (fp != null)
			{
				if (fp.containsKey("defaultMapType"))
				{
					defaultMapType = fp.getInt("defaultMapType");
				}

				if (fp.containsKey("defaultZoomLevel"))
				{
					defaultZoomLevel = fp.getFloat("defaultZoomLevel");
				}
			}

			videoForecastUrl = mediaConfig.getString("videoForecastUrl");
			socialReportsEnabled = mediaConfig.getBoolean("allowSocialReports", false);
			// Example: on a phone with hideMapPhone true, showMap is false; on any other device it
			// is true whatever hideMapPhone says.
			showMap = !ConfigUtils.isPhone() || !mediaConfig.getBoolean("hideMapPhone", false);

			liveVideoEnabled = false;

			// collectionLayout decides whether updateFragments and createMainFragment use the
			// reduced layout.
			collectionLayout = mediaConfig.getString("collectionLayoutPhone");

			//run override version
			forecastOverride = mediaConfig.getParams("forecastOverride");
			useCustomTitleView = mediaConfig.getBoolean("useCustomTitleView", false);
		}
	}

    @Override
    public void setConfig(FeatureParams config)
    {
        super.setConfig(config);

        // The same map, video and forecast settings as loadMediaConfig are read here from config;
        // socialReportsEnabled and collectionLayout are set only by loadMediaConfig.
        defaultMapType = 0;
        defaultZoomLevel = 8;

        FeatureParams fp = config.getParams("map");
        if(fp != null)
        {
            if(fp.containsKey("defaultMapType"))
            {
                defaultMapType = fp.getInt("defaultMapType");
            }

            if(fp.containsKey("defaultZoomLevel"))
            {
                defaultZoomLevel = fp.getFloat("defaultZoomLevel");
            }
        }

        videoForecastUrl = config.getString("videoForecastUrl");
        showMap = !ConfigUtils.isPhone() || !mediaConfig.getBoolean("hideMapPhone", false);
		liveVideoEnabled = false;

		//run override version
		forecastOverride = config.getParams("forecastOverride");
		useCustomTitleView = config.getBoolean("useCustomTitleView", false);
    }

	private String collectionLayout = null;

	/**
	 * Keyed by fragment instance, so a rebuilt main or audio fragment gets a new entry and a new
	 * container.
	 */
	private Map<Fragment, Integer> fragmentLayoutIds = new HashMap<>();

    /**
     * Returns the existing main fragment, or creates one suitable for the current location
     */
    private Fragment createMainFragment()
    {
        Fragment mainFrg;

        if(this.mainFragment != null)
        {
            mainFrg = this.mainFragment;
        }
        else
        {
			MediaFragment newFrg = null;

			boolean isABCLocation = "ABCLocation".equals(collectionLayout);

			// Choice order: the reduced layout gets LocationForecastFragment, an excluded selected
			// location gets whatever the factory has registered under the asset tag, and
			// everything else gets ForecastDefaultFragment.
			if(isABCLocation)
			{
				newFrg = new LocationForecastFragment();
			}
			else if (isAudioLocationExcluded()) // Special Asset
			{
				String assetForecastTag = "WHTForecastAssetFragment";

				Object fragClass = FragmentFactory.findClass(assetForecastTag);

				// If no class is registered under the tag, newFrg stays null and addMainFragment
				// adds nothing.
				if(fragClass != null)
				{
					newFrg = (MediaFragment)FragmentFactory.createInstance(assetForecastTag);
				}
			}
            else
			{
				newFrg = new ForecastDefaultFragment();
			}

            if(newFrg != null)
            {
                // Only a newly built fragment receives this fragment's media config; a reused one
                // keeps the config it already has.
                newFrg.setConfig(getMediaConfig());
            }

            mainFrg = newFrg;
        }

        return(mainFrg);
    }

    /**
     * Tests the manager's selected location, not the location field; the same test decides both
     * audio exclusion and the asset main fragment.
     */
    private boolean isAudioLocationExcluded()
    {
	    WDTLocation currentLoc = WDTLocationManager.getInstance().getSelectedLocation();

    	return(currentLoc != null && StringUtil.isExcluded(currentLoc.getId()));
    }

    //============================================================
    // PUSH ALERTS
    //============================================================

    private void dispatchPushAlert(WDTPushAlert alert)
    {
	    DebugLog.log("push: TODO");

        WDTPushAlert.AlertType alertType = alert.getAlertType();

        // Types other than WWA, LIGHTNING and CUSTOM are ignored, as are CUSTOM alerts whose key
        // matches none of the three known keys.
        switch (alertType)
        {
            case WWA:
                showWwaAlert(alert.getAlertId());
                break;

			case LIGHTNING:
                showLightningAlert(alert);
				break;

			case CUSTOM:
            {
                String customKey = alert.getCustomKey();

                if ("CUSTOM_ALERT_WEATHEROPS".equals(customKey))
                {
                    showCustomAlert(alert);
                }
                else if ("HEAVY_RAIN".equals(customKey))
                {
                    showHeavyRainAlert(alert);
                }
                else if ("TROPICAL_THREAT".equals(customKey))
                {
                    showTropicalAlert(alert);
                }
            }
			default:
				// do nothing;
				break;
		}
    }

    public void onPushAlert(WDTPushAlert alert, WDTLocation location)
    {
        // Readiness is judged by currentConditionsFragment, which updateFragments always adds;
        // before it is ready the alert waits for onResume, and only the latest one is kept.
        if (FragmentUtils.isFragmentReady(currentConditionsFragment))
        {
            dispatchPushAlert(alert);
        }
        else
        {

            pendingPushAlert = alert;
        }
    }

    /**
     * Each show method forwards the alert to its child when that child exists; otherwise it sets
     * pending display on the location's matching data, which needs location and that data to be
     * non-null.
     */
    public void showWwaAlert(String alertId)
    {
        if (alertFragment != null)
        {
            alertFragment.showAlertById(alertId);
        }
        else
        {
            location.getAlertSummary().setPendingDisplay(true);
        }
    }

    /**
     * The lightning child receives the whole alert together with the shown location instead of
     * just an alert id.
     */
    public void showLightningAlert(WDTPushAlert alert)
    {
        if (lightningFragment != null)
        {
            lightningFragment.setData(alert, location);
        }
        else
        {
            location.getLightningStrikes().setPendingDisplay(true);
        }
    }

    public void showCustomAlert(WDTPushAlert alert)
    {
        if (customAlertFragment != null)
        {
            customAlertFragment.selectAlert(alert.getAlertId());
        }
        else
        {
            location.getCustomAlerts().setPendingDisplay(true);
        }
    }

    public void showHeavyRainAlert(WDTPushAlert alert)
    {
        if (heavyRainFragment != null)
        {
            heavyRainFragment.selectAlertById(alert.getAlertId());
        }
        else
        {
            location.getHeavyRainAlerts().setPendingDisplay(true);
        }
    }

    public void showTropicalAlert(WDTPushAlert alert)
    {
        if (tropicalFragment != null)
        {
            tropicalFragment.selectAlertById(alert.getAlertId());
        }
        else
        {
            location.getTropicalAlerts().setPendingDisplay(true);
        }
    }

    //============================================================
    //
    //============================================================

    private void openSocialWeather()
    {
        FragmentActivity actv = getActivity();

        // The media request is sent as a string under the "mediaConfig" key in the launch Bundle.
        String config = getMediaRequest().toString();

        Bundle b = new Bundle();
        b.putString("mediaConfig", config);

        ActivityLauncher.launch(actv, WHTSocialWeatherActivity.class, b, 0);
    }

    //============================================================
    // REFRESH
    //============================================================

    private Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick re-subscribes to the shown location and calls its data getters again; with
            // no location it does nothing.
            observeLocation(location);
        }
    };
}
