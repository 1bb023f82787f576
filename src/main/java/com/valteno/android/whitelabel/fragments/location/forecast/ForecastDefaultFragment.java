/*
 * Shows a seven-row daily forecast for the selected location, with an optional location map, and
 * lets each row open into 24 hourly cells. onCreateView finds the row views and builds one
 * DayViewHolder per row, choosing a full or compact binding from ConfigUtils.isFullLayout().
 * onActivityCreated then reads the row heights and location and calls populateDays, which copies
 * the feed's daily dates into dates and calls bindDayData for each row. In the full layout a click
 * expands or closes a row in place through toggleHourlyView, and openedView lets a click close the
 * open row before opening another. In the compact layout a click opens HourlyForecastFragment
 * instead, while onResume, onHiddenChanged and onLocationChanged add or drop the child map and
 * rebind the rows.
 */
package com.valteno.android.whitelabel.fragments.location.forecast;

import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.fragments.map.WHTMapFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.DayForecast;
import unnamed.HourlyPeriod;
import unnamed.LocaleSettings;
import unnamed.AppInitializer;
import unnamed.LocationMapFragment;
import unnamed.ImageUtils;
import unnamed.DebugLog;
import unnamed.ConfigUtils;
import unnamed.MediaFragment;
import unnamed.FragmentUtils;
import unnamed.WeatherIconMapper;

public class ForecastDefaultFragment extends MediaFragment implements ForecastUpdatable {
    /**
     * Location whose feed supplies every bound value; set in onActivityCreated and replaced by
     * onLocationChanged, and read by the map click, bindDayData and the compact click listener.
     */
    private WDTLocation location;
	/**
	 * Child map fragment while it is attached; null when the layout has no map container or after
	 * removeMapFragment.
	 */
	private LocationMapFragment mapFragment;
    /**
     * Row views in row order; index i matches dayHolders[i] and dates[i], and the click listeners
     * look rows up by the Integer tag stored on the clicked view.
     */
    private ArrayList<View> dayViews;
    /**
     * Dates of the daily forecasts shown, at most dayCount of them; created in onActivityCreated,
     * so bindDayData does nothing before then.
     */
    private ArrayList<WDTDate> dates;
    private DayViewHolder[] dayHolders;
    /**
     * Pixel heights a row is set to when closed or opened in toggleHourlyView, read from dimension
     * resources in onActivityCreated.
     */
    private int collapsedHeight;
    private int expandedHeight = 0;
    /**
     * Number of rows; must match the seven forecastRowCol views looked up in onCreateView and the
     * arrays sized from it.
     */
    private int dayCount = 7;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_forecast_default, container, false);

		// Local array shadows the field of the same name; its entries are copied into the field
		// list below.
		View dayViews[] = new View[dayCount];
		dayViews[0] = rootView.findViewById(R.id.forecastRowCol0);
        dayViews[1] = rootView.findViewById(R.id.forecastRowCol1);
        dayViews[2] = rootView.findViewById(R.id.forecastRowCol2);
        dayViews[3] = rootView.findViewById(R.id.forecastRowCol3);
        dayViews[4] = rootView.findViewById(R.id.forecastRowCol4);
        dayViews[5] = rootView.findViewById(R.id.forecastRowCol5);
        dayViews[6] = rootView.findViewById(R.id.forecastRowCol6);

        this.dayViews = new ArrayList<View>();
        dayHolders = new DayViewHolder[dayCount];

		// Each row gets a holder in the same slot; the full binding also looks up the 24 hourly
		// cells, while the compact one treats the whole row as the click target.
		for(int dayViewPos = 0; dayViewPos < dayCount; dayViewPos++)
		{
            this.dayViews.add(dayViews[dayViewPos]);
            if (ConfigUtils.isFullLayout())
                bindDayViewFull(dayViewPos, dayViews[dayViewPos]);
            else bindDayViewCompact(dayViewPos, dayViews[dayViewPos]);
		}
						
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

        dates = new ArrayList<WDTDate>();

        // Heights must be known before any row is toggled, since toggleHourlyView writes them into
        // the row's layout params.
        collapsedHeight = getResources().getDimensionPixelSize(R.dimen.forecast_listitem_height);
        expandedHeight = getResources().getDimensionPixelSize(R.dimen.forecast_listitem_height_opened);
        // First bind happens here, once the view hierarchy and dates list exist; onResume binds
        // again through onLocationChanged.
        location = WDTLocationManager.getInstance().getSelectedLocation();
        populateDays();
	}

    @Override
    public String getMediaType() {
        // Type key reported to the MediaFragment base.
        return "forecastDefault";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map is rebuilt first, so onLocationChanged below hands the new map the current
        // location.
        loadMediaConfig();
        onLocationChanged(WDTLocationManager.getInstance().getSelectedLocation());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding drops the child map; showing again rebuilds it with the current location.
        if (hidden) removeMapFragment();
        else loadMediaConfig();
    }

    private void loadMediaConfig() {
        // The map is shown only when the inflated layout contains a map container; layouts without
        // it skip the whole map setup.
        boolean showMap = getView().findViewById(R.id.mapFragmentContainer) != null;
        if (showMap) {
            // The map added by an earlier resume is replaced, not kept beside the new one.
            removeMapFragment();
            FragmentTransaction childFt = this.getChildFragmentManager().beginTransaction();
            // Built with the location known now; later changes reach it through setLocation in
            // onLocationChanged and populateDays.
            mapFragment = LocationMapFragment.newInstance(location, null);
            int padding = getResources().getDimensionPixelSize(R.dimen.locationMapPadding);
            mapFragment.setTopPadding(padding);
            childFt.add(R.id.mapFragmentContainer, mapFragment);

            // add a click listener to the map fragment that will take you to the WHTMapFragment
            mapFragment.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // The click is ignored if there is no location or the map was removed in the
                    // meantime.
                    if (location != null && mapFragment != null) {
                        WHTMapFragment whtMapFragment = new WHTMapFragment();
                        whtMapFragment.loadSettings();
                        // The full-screen map opens at the same location and at the small map's
                        // current zoom level.
                        whtMapFragment.moveCameraTo(location, mapFragment.getZoomLevel());
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        // Added over fullScreenLayout while this fragment is hidden, and put on
                        // the back stack so Back removes the map and shows this fragment again.
                        ft.setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left,
                                R.anim.transition_from_right, R.anim.transition_to_left)
                                .add(R.id.fullScreenLayout, whtMapFragment).hide(ForecastDefaultFragment.this).addToBackStack(null).commit();
                    }
                }
            });
            // The click listener is set before commit, so it is already in place when the map is
            // attached.
            childFt.commit();
        }
    }

    private void removeMapFragment() {
        if (mapFragment != null) {
            FragmentTransaction childFt = this.getChildFragmentManager().beginTransaction();
            childFt.remove(mapFragment);
            childFt.commit();
            // Cleared so a second call does nothing and location updates stop going to the removed
            // map.
            mapFragment = null;
        }
    }

    @Override
	public void onLocationChanged(WDTLocation newLocation)
	{
        // Stored even when null or without feed data, so later map clicks and binds see the newest
        // value.
        location = newLocation;

		if (mapFragment != null)
            mapFragment.setLocation(location);

        // Rows are rebound only with feed data and when FragmentUtils.isFragmentReady(this) holds;
        // otherwise they keep their earlier values.
        if (location != null && location.getMegafeed() != null && FragmentUtils.isFragmentReady(this))
            populateDays();
	}

    private void populateDays() {
        // Without a location or feed nothing changes, not even the dates list.
        if (location != null && location.getMegafeed() != null) {
            ArrayList<WDTDate> tempDates = new ArrayList<WDTDate>();
            List<DayForecast> dayForecasts = location.getMegafeed().getDailyForecasts();

            if (dayForecasts != null) {
                // This local count shadows the field only inside this block; the trimming loop
                // below uses the field value of 7.
                int dayCount = dayForecasts.size();
                for (int pos = 0; pos < dayCount; pos++) {
                    tempDates.add(dayForecasts.get(pos).getDate());
                }
            }

            // Passing the list to its own removeAll empties it; the new dates are then added in
            // feed order.
            dates.removeAll(dates);
            dates.addAll(tempDates);

            // Keeps only the first dayCount dates; a feed with 10 days drops the last 3, so each
            // remaining date has a row.
            while (dates.size() > dayCount)
                dates.remove(dates.size() - 1);

            // bindDayData looks up dates by row index. Rows past the last date are left as they
            // are.
            for (int i = 0; i < dayViews.size(); i++)
                bindDayData(i);

            // Keeps the map in step with the location whose data was just bound.
            if (mapFragment != null)
                mapFragment.setLocation(location);
        }
    }

    /**
     * Full-layout binding: each row starts closed, the Integer index goes on dayOfWeek and
     * showHourView for the click listener, and the row itself carries the holder that
     * toggleHourlyView reads.
     */
    private void bindDayViewFull(int viewIndex, View dayView) {
        dayHolders[viewIndex] = new DayViewHolder();
        DayViewHolder holder = dayHolders[viewIndex];
        holder.collapsed = true;
        holder.dayOfWeek = (TextView) dayView.findViewById(R.id.dayOfWeek);
        holder.minTemp = (TextView) dayView.findViewById(R.id.minTemp);
        holder.maxTemp = (TextView) dayView.findViewById(R.id.maxTemp);
        holder.dayPop = (TextView) dayView.findViewById(R.id.dayPop);
        holder.weatherIcon = (ImageView) dayView.findViewById(R.id.wxImageView);
        holder.dayView = dayView.findViewById(R.id.dayView);
        holder.showHourView = dayView.findViewById(R.id.showHourView);
        holder.hourlyIndicator = dayView.findViewById(R.id.hourlyIndicator);
        holder.hourView = dayView.findViewById(R.id.hourView);
        holder.hourlyForecast = dayView.findViewById(R.id.hourlyForecast);
        holder.hourlyViews = new HourlyViews();

        // Fills the parallel HourlyViews lists in cell order 0 to 23, so index i in each list
        // refers to the same hour cell.
        for (int i = 0; i < 24; i++) {
            View hourView = findHourCell(dayView, i);

            holder.hourlyViews.hourCells.add(hourView);
            holder.hourlyViews.times.add((TextView) hourView.findViewById(R.id.time));
            holder.hourlyViews.temps.add((TextView) hourView.findViewById(R.id.temp));
            holder.hourlyViews.pops.add((TextView) hourView.findViewById(R.id.pop));
            holder.hourlyViews.icons.add((ImageView) hourView.findViewById(R.id.wxHourlyImageView));
            holder.hourlyViews.windDirIcons.add((ImageView) hourView.findViewById(R.id.wxWindDirIcon));
            holder.hourlyViews.windSpeeds.add((TextView) hourView.findViewById(R.id.windSpeed));
        }

        holder.dayOfWeek.setTag(viewIndex);
        holder.showHourView.setTag(viewIndex);
        dayView.setTag(holder);
    }

    /**
     * Compact binding has no hourly cells, so hourView, dayView, hourlyForecast and hourlyViews
     * stay null; the whole row is the click target and its tag is the Integer index read by
     * dayClickListener.
     */
    private void bindDayViewCompact(int viewIndex, View dayView) {
        dayHolders[viewIndex] = new DayViewHolder();
        DayViewHolder holder = dayHolders[viewIndex];
        holder.collapsed = true;
        holder.dayOfWeek = (TextView) dayView.findViewById(R.id.dayOfWeek);
        holder.minTemp = (TextView) dayView.findViewById(R.id.minTemp);
        holder.maxTemp = (TextView) dayView.findViewById(R.id.maxTemp);
        holder.weatherIcon = (ImageView) dayView.findViewById(R.id.wxImageView);
        holder.dayPop = (TextView) dayView.findViewById(R.id.dayPop);
        holder.hourlyIndicator = dayView.findViewById(R.id.hourlyIndicator);
        holder.showHourView = dayView;
        dayView.setTag(viewIndex);
    }

    /**
     * Maps index 0 to 23 to the matching hourCell id; any other index leaves the result null.
     */
    private View findHourCell(View parentView, int index) {
        View resultView = null;
        switch (index) {
            case 0:
                resultView = parentView.findViewById(R.id.hourCell0);
                break;
            case 1:
                resultView = parentView.findViewById(R.id.hourCell1);
                break;
            case 2:
                resultView = parentView.findViewById(R.id.hourCell2);
                break;
            case 3:
                resultView = parentView.findViewById(R.id.hourCell3);
                break;
            case 4:
                resultView = parentView.findViewById(R.id.hourCell4);
                break;
            case 5:
                resultView = parentView.findViewById(R.id.hourCell5);
                break;
            case 6:
                resultView = parentView.findViewById(R.id.hourCell6);
                break;
            case 7:
                resultView = parentView.findViewById(R.id.hourCell7);
                break;
            case 8:
                resultView = parentView.findViewById(R.id.hourCell8);
                break;
            case 9:
                resultView = parentView.findViewById(R.id.hourCell9);
                break;
            case 10:
                resultView = parentView.findViewById(R.id.hourCell10);
                break;
            case 11:
                resultView = parentView.findViewById(R.id.hourCell11);
                break;
            case 12:
                resultView = parentView.findViewById(R.id.hourCell12);
                break;
            case 13:
                resultView = parentView.findViewById(R.id.hourCell13);
                break;
            case 14:
                resultView = parentView.findViewById(R.id.hourCell14);
                break;
            case 15:
                resultView = parentView.findViewById(R.id.hourCell15);
                break;
            case 16:
                resultView = parentView.findViewById(R.id.hourCell16);
                break;
            case 17:
                resultView = parentView.findViewById(R.id.hourCell17);
                break;
            case 18:
                resultView = parentView.findViewById(R.id.hourCell18);
                break;
            case 19:
                resultView = parentView.findViewById(R.id.hourCell19);
                break;
            case 20:
                resultView = parentView.findViewById(R.id.hourCell20);
                break;
            case 21:
                resultView = parentView.findViewById(R.id.hourCell21);
                break;
            case 22:
                resultView = parentView.findViewById(R.id.hourCell22);
                break;
            case 23:
                resultView = parentView.findViewById(R.id.hourCell23);
                break;
        }

        return resultView;
    }

	public void bindDayData(int dayIndex)
	{
        // Rows whose index has no date are skipped, which also covers calls before
        // onActivityCreated creates dates.
        if (dates != null && dayIndex < dates.size()) {
            WDTDate date = dates.get(dayIndex);
            DayViewHolder holder = dayHolders[dayIndex];
            // The date picks the forecast back out of the feed, so the row shows that day's
            // values.
            DayForecast today = location.getMegafeed().getDailyForecast(date);

            holder.dayOfWeek.setText(today.getDayOfWeek());
            holder.minTemp.setText(today.getMinTemp());
            holder.maxTemp.setText(today.getMaxTemp());

            String dayPop = AppInitializer.formatPop(today.getPrecipitationChance());
            // A formatted chance of "0" shows nothing; otherwise "40" becomes "40%" in the full
            // layout and "Precip 40%" in the compact one.
            String dayPopText = dayPop.equals("0") ? "" : ConfigUtils.isFullLayout() ? dayPop + "%" : "Precip " + dayPop + "%";
            holder.dayPop.setText(dayPopText);

            int wxImageResId = WeatherIconMapper.getIconRes(today);
            holder.weatherIcon.setImageResource(wxImageResId);

            List<HourlyPeriod> hourly = today.getHourlyPeriods();

            if (hourly != null && hourly.size() > 0) {
                // Bind to day toggle click listener
                holder.showHourView.setOnClickListener(dayClickListener);
            }

            // Display hourly indicator icon
            if (hourly != null && hourly.size() > 0 && holder.collapsed) {
                holder.hourlyIndicator.setVisibility(View.VISIBLE);
            }

            // the full layout binds the hourly cells and the toggle listeners
            if (ConfigUtils.isFullLayout()) {
                // Bind hourly toggle click listeners
                if (hourly != null && hourly.size() > 0) {
                    // dayOfWeek and showHourView open the row, while hourlyForecast, set to
                    // showHourlyClickListener, closes whichever row is open.
                    holder.dayOfWeek.setOnClickListener(dayClickListener);
                    holder.hourlyForecast.setOnClickListener(showHourlyClickListener);
                }

                // all the hourly views
                LocaleSettings localeSettings = location.getMegafeed().getLocaleSettings();
                // Hour labels use the feed's locale time zone and the pattern ha, and are
                // lowercased when set below.
                DateFormatter timeFormatter = new DateFormatter(
                        "ha", localeSettings.getTimeZone());

                // Fills one of the 24 cells per hourly period, so at most 24 periods fit. Cells
                // past the last period are hidden below.
                int hourCount = hourly != null ? hourly.size() : 0;
                for (int hourIndex = 0; hourIndex < hourCount; hourIndex++) {
                    HourlyPeriod hourPeriod = hourly.get(hourIndex);
                    final String hourTime = String.format(timeFormatter.format(hourPeriod.getTime()));

                    // Cells are made visible again here because an earlier bind with fewer periods
                    // may have set them GONE.
                    holder.hourlyViews.hourCells.get(hourIndex).setVisibility(View.VISIBLE);
                    holder.hourlyViews.times.get(hourIndex).setText(hourTime.toLowerCase());
                    holder.hourlyViews.temps.get(hourIndex).setText(hourPeriod.getTemperature());

                    final String hourPop = AppInitializer.formatPop(hourPeriod.getPrecipitationChance());
                    // A zero chance makes the text INVISIBLE rather than GONE, so the cell keeps
                    // its layout.
                    if (hourPop.equals("0"))
                        holder.hourlyViews.pops.get(hourIndex).setVisibility(View.INVISIBLE);
                    else {
                        holder.hourlyViews.pops.get(hourIndex).setVisibility(View.VISIBLE);
                        holder.hourlyViews.pops.get(hourIndex).setText(hourPop.concat("%"));
                    }

                    // The wind arrow is rotated by the period's wind direction in degrees.
                    float windDirDegree = hourPeriod.getWindDirection().floatValue();

                    ImageUtils.setRotatedImage(holder.hourlyViews.windDirIcons.get(hourIndex),
                            R.drawable.winddir_arrow_light, windDirDegree);
                    holder.hourlyViews.windSpeeds.get(hourIndex).setText(hourPeriod.getWindSpeed());

                    int hourWxImageResId = WeatherIconMapper.getIconRes(hourPeriod);

                    holder.hourlyViews.icons.get(hourIndex).setImageResource(hourWxImageResId);
                }

                // Cells from hourCount up to the last one are GONE; with 18 periods, cells 18 to
                // 23 are hidden.
                for (int hourIndex = hourCount; hourIndex < holder.hourlyViews.hourCells.size(); hourIndex++)
                    holder.hourlyViews.hourCells.get(hourIndex).setVisibility(View.GONE);
            }
        }
	}

	// Animates dayView and scales it smaller to view hourCells
	private void toggleHourlyView(View dayView) {
		// A null view, as when showHourlyClickListener fires with no row open, does nothing.
		if(dayView != null) {
            // Only full-layout rows carry a DayViewHolder tag, so this path serves that layout.
            final DayViewHolder holder = (DayViewHolder) dayView.getTag();
            Animation dayExpandTranslate;
            Animation dayCollapseTranslate;
			// Opening slides the summary left and brings the hourly view in from the right with a
			// scale, and the row grows to expandedHeight; closing runs the mirror pair and shrinks
			// it to collapsedHeight.
			if(holder.collapsed) {
				dayExpandTranslate = AnimationUtils.loadAnimation(dayView.getContext(), R.anim.transition_from_right_with_scale);
			    dayCollapseTranslate = AnimationUtils.loadAnimation(dayView.getContext(), R.anim.transition_to_left);
                dayView.getLayoutParams().height = expandedHeight;
            } else {
			    dayExpandTranslate = AnimationUtils.loadAnimation(dayView.getContext(), R.anim.transition_from_left);
			    dayCollapseTranslate = AnimationUtils.loadAnimation(dayView.getContext(), R.anim.transition_to_right_with_scale);
                dayView.getLayoutParams().height = collapsedHeight;
            }
			
			// fillAfter keeps each view where its animation ends, so the slid-out view stays off
			// to the side.
			dayExpandTranslate.setDuration(300);
            dayExpandTranslate.setFillAfter(true);
            dayCollapseTranslate.setDuration(300);
            dayCollapseTranslate.setFillAfter(true);
			
			// The listener sits on dayCollapseTranslate, which runs on dayView when opening and on
			// hourView when closing.
			dayCollapseTranslate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    DebugLog.log("onAnimationEnd displayed: " + holder.collapsed);
                    if(holder.collapsed) {
                        DebugLog.log("hourView visiblility: gone");
                        //Hide the hourView after it has been collapsed
                        holder.hourView.setVisibility(View.GONE);
                        //Show the showHourView after it has been uncollapsed
                        holder.showHourView.setVisibility(View.VISIBLE);
                        //Disable touch pass through after animation completes
                        holder.dayView.setOnTouchListener(disableTouchPassListener);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {
                    DebugLog.log("onAnimationStart displayed: " + holder.collapsed);
                    if(!holder.collapsed) {
                        DebugLog.log("hourView visiblility: visible");
                        //Show the hourView before it has been collapsed
                        holder.hourView.setVisibility(View.VISIBLE);
                        //Hide the showHourView before it has been collapsed
                        holder.showHourView.setVisibility(View.GONE);
                        //Allow touches to pass through animation
                        holder.dayView.setOnTouchListener(enableTouchPassListener);
                    }
                }
            });

            // Any animation still running from an earlier toggle is cleared before the new ones
            // start.
            holder.dayView.clearAnimation();
            holder.hourView.clearAnimation();

			// The dayOfWeek background must be a TransitionDrawable; it runs forward over 500 ms
			// when opening and back when closing.
			TransitionDrawable dayOfWeekBackground = (TransitionDrawable) holder.dayOfWeek.getBackground();
			
			if(holder.collapsed)
            {
                holder.hourlyIndicator.setVisibility(View.GONE);
				holder.dayView.startAnimation(dayCollapseTranslate);
				holder.hourView.startAnimation(dayExpandTranslate);
				dayOfWeekBackground.startTransition(500);
            }
            else {
                holder.hourlyIndicator.setVisibility(View.VISIBLE);
				holder.dayView.startAnimation(dayExpandTranslate);
				holder.hourView.startAnimation(dayCollapseTranslate);
				dayOfWeekBackground.reverseTransition(500);
            }
			
			// The animation callbacks below run on later frames, after this flip, so they see the
			// new state. When a row opens, onAnimationStart sees collapsed false and shows the
			// hourly cells. When a row closes, onAnimationEnd sees collapsed true and hides them
			// again.
			holder.collapsed = !holder.collapsed;

            // openedView is set to a row that just opened and cleared only when that same row
            // closes.
            if(!holder.collapsed) {
                openedView = dayView;
            }
            else if(openedView != null && dayView == openedView){
                openedView = null;
            }
		}
	}

    /**
     * The full-layout row whose hourly cells are showing, or null; dayClickListener closes it
     * before opening another row.
     */
    private View openedView;
    // Click listener to display hourly view
    private View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Integer row index set during binding; it indexes dayViews and dates.
            Integer dayPosition = (Integer) v.getTag();
            if (ConfigUtils.isFullLayout()) {
                DebugLog.log("dayviewitem clicked position: " + dayPosition);

                // If there is already an opened view, close it first
                if (openedView != null && openedView != dayViews.get(dayPosition))
                    toggleHourlyView(openedView);

                // Toggle day item rendering
                toggleHourlyView(dayViews.get(dayPosition));
            } else {
                // The compact layout opens a separate hourly screen instead of expanding the row,
                // and only when the day has hourly periods.
                WDTDate date = dates.get(dayPosition);
                if (date != null) {
                    DayForecast currentForecast = location.getMegafeed().getDailyForecast(date);
                    if (currentForecast != null) {
                        List<HourlyPeriod> hours = currentForecast.getHourlyPeriods();
                        if (hours != null && hours.size() > 0) {
                            HourlyForecastFragment fragment = new HourlyForecastFragment();
                            fragment.setLocationAndDate(location, date);
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            // Added over fullScreenLayout with fades while the parent fragment is
                            // hidden; the back stack entry lets Back restore it.
                            ft.setCustomAnimations(R.anim.fadein_image,
                                    R.anim.fadeout_image,
                                    R.anim.fadein_image,
                                    R.anim.fadeout_image)
                                    .add(R.id.fullScreenLayout, fragment).hide(getParentFragment())
                                    .addToBackStack(null).commit();
                        }
                    }
                }
            }
        }
    };

    // Click listener to return to closed state
    private View.OnClickListener showHourlyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the open row; when none is open toggleHourlyView gets null and does nothing.
            toggleHourlyView(openedView);
        }
    };

    // Touch pass through listeners
    private View.OnTouchListener enableTouchPassListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            DebugLog.log("mEnableTouchToPassThroughListener");
            // Returning false leaves the touch unconsumed, so it goes on to other handlers while
            // the hourly view is shown.
            return false;
        }
    };

    private View.OnTouchListener disableTouchPassListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            DebugLog.log("mDisableTouchToPassThroughListener");
            // Returning true consumes each touch on the summary view once the row is closed again.
            return true;
        }
    };

    // DayView holder for day and hourly data views
    class DayViewHolder {
        /**
         * Hourly panel and summary panel that slide past each other in toggleHourlyView.
         */
        View hourView;
        View dayView;
        View showHourView;
        View hourlyForecast;
        /**
         * True while the row shows its summary; flipped in toggleHourlyView and read by the
         * animation callbacks and by bindDayData's indicator check.
         */
        boolean collapsed;
        TextView dayOfWeek;
        TextView minTemp;
        TextView maxTemp;
        TextView dayPop;
        ImageView weatherIcon;
        View hourlyIndicator;
        HourlyViews hourlyViews;
    }

    /**
     * Parallel lists of the hour cells and their child views, one entry per cell, filled in
     * bindDayViewFull.
     */
    class HourlyViews {
        ArrayList<View> hourCells;
        ArrayList<TextView> times;
        ArrayList<TextView> temps;
        ArrayList<TextView> pops;
        ArrayList<ImageView> icons;
        ArrayList<ImageView> windDirIcons;
        ArrayList<TextView> windSpeeds;

        /**
         * Lists start empty; bindDayViewFull appends one entry to each per cell.
         */
        public HourlyViews() {
            hourCells = new ArrayList<View>();
            times = new ArrayList<TextView>();
            temps = new ArrayList<TextView>();
            pops = new ArrayList<TextView>();
            icons = new ArrayList<ImageView>();
            windDirIcons = new ArrayList<ImageView>();
            windSpeeds = new ArrayList<TextView>();
        }
    }
}
