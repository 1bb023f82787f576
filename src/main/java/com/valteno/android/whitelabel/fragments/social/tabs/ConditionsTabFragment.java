/*
 * Shows a grid of weather conditions whose descriptions and icons come from a day set or a night
 * set, chosen by the current location's sunrise and sunset. The fragment inflates the grid, sets
 * each column to a third of the screen width and hands the cells to WeatherConditionAdapter. The
 * adapter loads the arrays into static fields and tags each cell with its icon resource id and
 * description. On a tap it highlights the cell and passes the cell's icon, id, label and
 * description to SocialWeatherTabFragment.selectCondition. The remaining lifecycle overrides only
 * call super.
 */
package com.valteno.android.whitelabel.fragments.social.tabs;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationManager;

import java.util.Calendar;

import unnamed.ConfigUtils;
import unnamed.ResourceUtil;

public class ConditionsTabFragment extends SocialWeatherTabFragment {
	/**
	 * Tag key under which each cell keeps its icon's resource id; onClick reads it back.
	 */
	private static final int TAG_ICON_RES_ID = R.id.tagIconResId;

	/**
	 * Filled by each new adapter with the day or night set of that moment (the labels once).
	 */
	private static TypedArray conditionIcons;
	private static String[] conditionLabels;
	private static String[] conditionDescriptions;
	private static int selectedIndex = -1;

	// ***************************************
	// Fragment methods
	// ***************************************

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Generate view from inflater, don't auto-attach to container
		View rv = inflater.inflate(R.layout.tab_socialweather_conditions, container, false);

		// Use adapter to populate GridView
		GridView weatherGridView = (GridView) rv.findViewById(R.id.conditionsGrid);
		WeatherConditionAdapter adapter = new WeatherConditionAdapter(inflater);
		weatherGridView.setAdapter(adapter);
		// Example: a screen 1080 pixels wide gives 1080 / 3d = 360.0, cast to a column width of
		// 360.
		weatherGridView.setColumnWidth((int)(ConfigUtils.getScreenWidth() / 3d));

		return rv;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	// ***************************************
	// Public classes
	// ***************************************
	public static class WeatherConditionAdapter extends BaseAdapter
			implements View.OnClickListener {
		/**
		 * Position of the highlighted cell. Integer.MIN_VALUE matches no position, so nothing is
		 * highlighted until the first tap. The field belongs to each adapter, so a newly created
		 * view starts with no highlight.
		 */
		private int selectedId = Integer.MIN_VALUE;
		private LayoutInflater inflater;

		public WeatherConditionAdapter(LayoutInflater inflater) {
			this.inflater = inflater;

			final boolean isDay = isDaytime();

			// Use filename based on day or night
			final int descriptionId = isDay ?
					R.array.weatherConditionsDescDay :
					R.array.weatherConditionsDescNight;

			final int iconId = isDay ?
					R.array.weatherConditionsIconDay :
					R.array.weatherConditionsIconNight;

			// Labels are the same for day and night, so they are loaded once per process.
			// Descriptions and icons are reloaded for each adapter, because day or night may have
			// changed since the last one.
			if(conditionLabels == null) {
				conditionLabels =	ResourceUtil.getStringArray(R.array.weatherConditionsLabels);
			}

			conditionDescriptions =	ResourceUtil.getStringArray(descriptionId);

			conditionIcons = ResourceUtil.getTypedArray(iconId);
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			View rv = view;

			if(rv == null) {
				rv = inflater.inflate(R.layout.gridcell_weather, viewGroup, false);
				// The listener is set only when a cell is inflated; recycled cells already carry
				// it.
				rv.setOnClickListener(this);
			}

			// Set on every bind, because a recycled cell may still hold another position's tag.
			rv.setTag(TAG_ICON_RES_ID, getIconResId(i));

			//Set cell label if present
			final String label = getLabel(i);
			if(label != null) {
				final TextView tv = (TextView) rv.findViewById(R.id.cellLabel);
				tv.setText(label);
				tv.setTag(R.id.tagIconName, getDescription(i));
			}

			// Set cell icon
			Drawable icon = getIcon(i);
			if(icon != null) {
				final ImageView iv = (ImageView) rv.findViewById(R.id.cellImage);
				iv.setImageDrawable(icon);
			}

			// Highlight selected view if found
			rv.setId(i);
			final int backgroundColor = selectedId == i ?  Color.parseColor("#213461") :
					Color.parseColor("#37569e");
			rv.setBackgroundColor(backgroundColor);

			return rv;
		}

		@Override
		public int getCount() {
			// The count is fixed rather than taken from the arrays. Positions past an array's
			// length get null, or 0, from the bounds-checked getters below.
			return 23;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		private String getLabel(int pos) {
			final String rv;

			// Guards the fixed count in getCount against a shorter labels array.
			if(pos < conditionLabels.length) {
				rv = conditionLabels[pos];
			}
			else {
				rv = null;
			}

			return rv;
		}

		private String getDescription(int pos) {
			final String rv;

			if(pos < conditionDescriptions.length) {
				rv = conditionDescriptions[pos];
			}
			else {
				rv = null;
			}

			return rv;
		}

		private Drawable getIcon(int pos) {
			final Drawable rv;

			if(pos < conditionIcons.length()) {
				rv = conditionIcons.getDrawable(pos);
			}
			else {
				rv = null;
			}

			return rv;
		}

		private int getIconResId(int pos) {
			final int rv;

			if(pos < conditionIcons.length()) {
				// Falls back to 0 when the entry is not a resource reference, and also for
				// positions past the array.
				rv = conditionIcons.getResourceId(pos, 0);
			}
			else {
				rv = 0;
			}

			return rv;
		}

		@Override
		public void onClick(View view) {
			selectedId = view.getId();
			// Rebinds the cells, so the tapped one is highlighted and the old one is not
			notifyDataSetChanged();

			final ImageView iconView =
					(ImageView) view.findViewById(R.id.cellImage);

			final TextView labelView =
					(TextView) view.findViewById(R.id.cellLabel);

			if(iconView != null && labelView != null) {
				// Icon information
				final Drawable icon = iconView.getDrawable();
				final Integer iconResId = (Integer) view.getTag(TAG_ICON_RES_ID);
				final String iconLabel = labelView.getText().toString();
				final String iconName = (String) labelView.getTag(R.id.tagIconName);

				// The highlight is applied even when the cell has no icon, but only a cell that
				// shows an icon is reported as a selection.
				if(icon != null) {
					SocialWeatherTabFragment.selectCondition(icon, iconResId, iconLabel, iconName);
				}
			}
		}

		/**
		 * Returns true, meaning daytime, when there is no location, feed or sun times. Otherwise
		 * the current time must lie between sunrise and sunset, both ends included.
		 */
		private boolean isDaytime() {
			final WDTLocation currentLoc = WDTLocationManager.getInstance().getCurrentLocation();
			boolean rv = true;

			if(currentLoc != null && currentLoc.getMegafeed() != null &&
					currentLoc.getMegafeed().getSunTimes() != null) {
				final WDTDate currentTime = WDTDate.now();
				final WDTDate start = currentLoc.getMegafeed().getSunTimes().getSunrise();
				final WDTDate end = currentLoc.getMegafeed().getSunTimes().getSunset();

				// Ensure sunset comes after sunrise.  If sunrise is greater than sunset,
				// move sunrise back by one day
				if(start.timeSince(end).getValue() > 0) {
					// Example: a sunrise stamped 06:40 and a sunset stamped 05:10 on the same day
					// put sunrise after sunset. Sunrise moves back 86400 seconds, one day, to
					// 06:40 the day before, so a current time of 04:00 counts as daytime.
					start.add(Calendar.SECOND, -86400);
				}

				final boolean timeAfterSunrise = currentTime.timeSince(start).getValue() >= 0;
				final boolean timeBeforeSunset = currentTime.timeSince(end).getValue() <= 0;

				rv = timeAfterSunrise && timeBeforeSunset;
			}

			return rv;
		}
	}

	public void onConditionSelected(Drawable icon, int iconResId) {
	}
}
