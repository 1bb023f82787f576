/*
 * Shows one day's hourly forecast for a location as up to 24 prebuilt rows. onCreate allocates the
 * row holders, onCreateView inflates the layout and caches each row's child views through
 * bindHourRow, and onResume calls updateForecast. updateForecast fills one row per hourly period
 * from the location's feed and hides the rows left over. setLocationAndDate must be called before
 * the fragment resumes; otherwise updateForecast returns without touching the views. The hour
 * formatter lives in a static field shared by every instance.
 */
package com.valteno.android.whitelabel.fragments.location.forecast;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.location.WDTLocation;

import unnamed.AppInitializer;
import unnamed.DayForecast;
import unnamed.HourlyPeriod;
import unnamed.LocaleSettings;
import unnamed.UnitPreferences;
import unnamed.WeatherIconMapper;

public class HourlyForecastFragment extends Fragment {

    /**
     * Caches the child views of one hour row so updateForecast can fill them without repeated
     * lookups; rowView is the view whose visibility is switched.
     */
    class HourRow{
        TextView hourText;
        ImageView icon;
        TextView tempText;
        TextView conditionText;
        TextView windDirectionText;
        TextView windSpeedText;
        TextView humidityText;
        TextView skyCoverText;

        View rowView;  // the top level view
    }

    private WDTLocation location;
    private WDTDate date;
    /**
     * Slot n belongs to layout id forecastHourlyRowCol n; the array is created in onCreate and
     * filled in onCreateView, so onCreate must run first.
     */
    private HourRow[] hourRows;

    /**
     * Being static, it is created once with the locale of whichever location asks first, and every
     * later instance and location reuses that formatter.
     */
    private static com.valteno.android.common.dates.DateFormatter dateFormat;

    /**
     * Only stores the values; nothing is redrawn until the next onResume calls updateForecast.
     */
    public void setLocationAndDate(WDTLocation location, WDTDate date) {
        this.location = location;
        this.date = date;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The length 24 matches the 24 row ids bound in onCreateView and the limit of the hiding
        // loop in updateForecast.
        hourRows = new HourRow[24];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_hourly_forecast, container, false);
        // The index given here is the slot updateForecast fills for the hourly period at the same
        // position, so this order of ids sets the display order.
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol0), 0);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol1), 1);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol2), 2);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol3), 3);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol4), 4);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol5), 5);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol6), 6);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol7), 7);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol8), 8);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol9), 9);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol10), 10);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol11), 11);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol12), 12);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol13), 13);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol14), 14);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol15), 15);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol16), 16);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol17), 17);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol18), 18);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol19), 19);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol20), 20);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol21), 21);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol22), 22);
        bindHourRow(v.findViewById(R.id.forecastHourlyRowCol23), 23);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume, so data that changed while the fragment was paused appears.
        updateForecast();
    }

    /**
     * Looks up each child inside the given row view, so every row layout must contain the same
     * child ids.
     */
    private void bindHourRow(View v, int index) {
        hourRows[index] = new HourRow();
        hourRows[index].rowView = v;
        hourRows[index].hourText = (TextView) v.findViewById(R.id.hour);
        hourRows[index].icon = (ImageView) v.findViewById(R.id.hourwxImageView);
        hourRows[index].tempText = (TextView) v.findViewById(R.id.hourTemp);
        hourRows[index].conditionText = (TextView) v.findViewById(R.id.hourwxcond);
        hourRows[index].windDirectionText = (TextView) v.findViewById(R.id.windDirectionValue);
        hourRows[index].windSpeedText = (TextView) v.findViewById(R.id.windSpeedValue);
        hourRows[index].humidityText = (TextView) v.findViewById(R.id.humidityValue);
        hourRows[index].skyCoverText = (TextView) v.findViewById(R.id.skyCoverageValue);
    }

    private void updateForecast() {
        // Without a location, feed, date or day forecast for that date, the method returns early
        // and the rows keep what they showed before.
        if (location == null || location.getMegafeed() == null) return;
        if (date == null || location.getMegafeed().getDailyForecast(date) == null) return;

        // getView() is set here because onResume runs after onCreateView.
        TextView headerText = (TextView) getView().findViewById(R.id.headerTextView);
        headerText.setText(location.getDisplayName());

        DayForecast dayForecast = location.getMegafeed().getDailyForecast(date);
        // i counts the filled rows and, after the loop, is the first row to hide; with 18 periods,
        // rows 0 to 17 are filled and rows 18 to 23 are hidden.
        int i = 0;
        if (dayForecast != null) {
            TextView dayText = (TextView) getView().findViewById(R.id.dayOfTheWeek);
            dayText.setText(date.getDayOfWeekName());

            for (HourlyPeriod period : dayForecast.getHourlyPeriods()) {
                // The hour is formatted with the "ha" pattern of the shared formatter and
                // lowercased before display.
                String hourTime = String.format(getHourFormatter().format(period.getTime()));
                // The row is made visible again here because an earlier update with fewer periods
                // may have hidden it.
                hourRows[i].rowView.setVisibility(View.VISIBLE);
                hourRows[i].hourText.setText(hourTime.toLowerCase());
                // Numbers go through AppInitializer.formatValue and get their unit appended here:
                // a degree sign for temperature and a percent sign for humidity and sky cover.
                hourRows[i].tempText.setText(AppInitializer.formatValue(period.getTemperature()) + "°");
                hourRows[i].conditionText.setText(period.getCondition());
                hourRows[i].humidityText.setText(AppInitializer.formatValue(period.getHumidity()) + "%");
                hourRows[i].skyCoverText.setText(AppInitializer.formatValue(period.getSkyCover()) + "%");
                // Wind direction is shown as returned, through String.valueOf, without formatting.
                hourRows[i].windDirectionText.setText(String.valueOf(period.getWindDirection()));
                // Only the unit label follows UnitPreferences.isMetric; the value itself is not
                // converted here.
                hourRows[i].windSpeedText.setText(AppInitializer.formatValue(period.getWindSpeed())
                        + (UnitPreferences.isMetric() ? "km/h" : "mph"));

                // The icon is chosen by WeatherIconMapper from the whole period, not from the
                // condition text alone.
                int iconId = WeatherIconMapper.getIconRes(period);
                hourRows[i].icon.setImageResource(iconId);
                ++i;
            }
        }
        // hide the rows that have no hourly data
        for (; i < 24; ++i) {
            // GONE takes the unused rows out of the layout so they leave no blank space.
            hourRows[i].rowView.setVisibility(View.GONE);
        }
    }

    private com.valteno.android.common.dates.DateFormatter getHourFormatter() {
        // Needs a non-null feed, which updateForecast has already checked; the locale is read on
        // every call but used only when the formatter is first created.
        LocaleSettings localeSettings = location.getMegafeed().getLocaleSettings();
        if (dateFormat == null) {
            dateFormat = new com.valteno.android.common.dates.DateFormatter("ha", localeSettings.getLocale());
        }
        return dateFormat;
    }
}
