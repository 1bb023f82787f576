/*
 * Checks the hourly view that opens when the first day of the location's forecast is tapped: its
 * header, its weekday and the per-hour rows built from the served feed. It also covers their
 * conversion to metric and back, and how the rows follow a refresh, either after a resume or, on a
 * tablet layout, in the day row's own hour cells. Each test serves a feed built by forecast(t),
 * whose first day has a high of t + 3 and three hours at 13, 14 and 15. Each waits for the day
 * row's high to appear before acting on the page.
 */
package com.valteno.android.whitelabel.fragments.location;

import static com.valteno.android.whitelabel.fragments.location.LocationTests.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.forecast.CurrentConditionsFragment;
import com.valteno.android.whitelabel.fragments.location.forecast.ForecastDefaultFragment;
import com.valteno.android.whitelabel.fragments.location.forecast.HourlyForecastFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import feedserver.FeedServer;

import unnamed.UnitPreferences;

/** A day's hours, opened by tapping the day on the location's forecast. */
@RunWith(RobolectricTestRunner.class)
public class HourlyForecastTest {

    @Test
    public void tappingADayShowsItsHours() {
        feedServer().put("/locations/fresno/forecast.json", forecast(72));
        WDTLocation fresno = fresno();
        WDTLocationManager.getInstance().addLocation(fresno, success -> { });
        WDTLocationManager.getInstance().setSelectedLocation(fresno);
        WHTMainActivity main = startMain();

        View day = fragment(main, ForecastDefaultFragment.class).getView().findViewById(R.id.forecastRowCol0);
        // Waiting for 75°, which is 72 + 3, confirms that the served forecast is bound before the
        // day is tapped.
        waitFor(() -> text(day, R.id.maxTemp).equals("75°"));
        day.performClick();

        View hours = fragment(main, HourlyForecastFragment.class).getView();
        assertEquals("Fresno", text(hours, R.id.headerTextView));
        assertEquals("Wednesday", text(hours, R.id.dayOfTheWeek));
        View first = hours.findViewById(R.id.forecastHourlyRowCol0);
        // The feed's hour 13 is shown in 12-hour form, and the row's values come from the first
        // hour entry: 61, Sunny, wind 315 at 5, humidity 40 and sky cover 20.
        assertEquals("1pm", text(first, R.id.hour));
        assertEquals("61°", text(first, R.id.hourTemp));
        assertEquals("Sunny", text(first, R.id.hourwxcond));
        assertEquals("315", text(first, R.id.windDirectionValue));
        assertEquals("5mph", text(first, R.id.windSpeedValue));
        assertEquals("40%", text(first, R.id.humidityValue));
        assertEquals("20%", text(first, R.id.skyCoverageValue));
        // The clear_day icon of the first hour maps to this condition drawable.
        assertEquals(R.drawable.wxcond_flat_1, drawableOf(first.findViewById(R.id.hourwxImageView)));
        assertEquals("3pm", text(hours.findViewById(R.id.forecastHourlyRowCol2), R.id.hour));
        // The first day has only three hours, so the fourth row is hidden with GONE.
        assertEquals(View.GONE, hours.findViewById(R.id.forecastHourlyRowCol3).getVisibility());
    }

    @Test
    public void metricUnitsShowOnThePageTheDaysAndTheHours() {
        // Every windSpeed in the feed, current and hourly, becomes 16, so both wind readings can
        // be checked against one conversion.
        feedServer().put("/locations/fresno/forecast.json", forecast(41).replaceAll("\"windSpeed\":\\d+", "\"windSpeed\":16"));
        WDTLocation fresno = fresno();
        WDTLocationManager.getInstance().addLocation(fresno, success -> { });
        WDTLocationManager.getInstance().setSelectedLocation(fresno);
        // Units are chosen before launch, so the first render is already metric.
        UnitPreferences.setUnits("metric");
        WHTMainActivity main = startMain();

        View now = fragment(main, CurrentConditionsFragment.class).getView();
        // 41°F becomes (41 − 32) × 5/9 = 5°C.
        waitFor(() -> text(now, R.id.currentConditionTemp).equals("5°"));
        // 16 mph × 1.609 ≈ 25.7, rounded to 26 km/h; the pressure of 30.02 in is shown as about
        // 1016.6, rounded to 1017 mb.
        assertEquals("NW @ 26 km/h", text(now, R.id.windTextView));
        assertEquals("1017 mb", text(now, R.id.pressureTextView));
        View day = fragment(main, ForecastDefaultFragment.class).getView().findViewById(R.id.forecastRowCol0);
        // The high of 44°F converts to 6.7, shown as 7°.
        waitFor(() -> text(day, R.id.maxTemp).equals("7°"));
        day.performClick();
        View first = fragment(main, HourlyForecastFragment.class).getView().findViewById(R.id.forecastHourlyRowCol0);
        // The first hour's 61°F converts to 16.1, shown as 16°, and the hourly wind is written
        // without a space before its unit.
        assertEquals("16°", text(first, R.id.hourTemp));
        assertEquals("26km/h", text(first, R.id.windSpeedValue));

        // After switching back to US units and popping the hourly view, the day row is looked up
        // again and must show Fahrenheit.
        UnitPreferences.setUnits("us");
        main.getSupportFragmentManager().popBackStackImmediate();
        View dayAgain = fragment(main, ForecastDefaultFragment.class).getView().findViewById(R.id.forecastRowCol0);
        waitFor(() -> text(dayAgain, R.id.maxTemp).equals("44°"));
        // The current-conditions view is checked for US units only after the location has been
        // refreshed.
        fresno.refresh();
        waitFor(() -> text(now, R.id.currentConditionTemp).equals("41°"));
        assertEquals("NW @ 16 mph", text(now, R.id.windTextView));
    }

    /**
     * Text that closes the first day's hour list and opens the second day's entry; inserting text
     * just before it appends an hour to the first day.
     */
    private static final String THURSDAY = "]},{\"date\":\"2026-12-17\"";

    @Test
    public void hoursAddedByARefreshShowAfterAResume() {
        FeedServer server = feedServer();
        server.put("/locations/fresno/forecast.json", forecast(72));
        WDTLocation fresno = fresno();
        WDTLocationManager.getInstance().addLocation(fresno, success -> { });
        ActivityController<WHTMainActivity> screen = Robolectric.buildActivity(WHTMainActivity.class).setup().visible();
        View day = fragment(screen.get(), ForecastDefaultFragment.class).getView().findViewById(R.id.forecastRowCol0);
        waitFor(() -> text(day, R.id.maxTemp).equals("75°"));
        day.performClick();
        View fourth = fragment(screen.get(), HourlyForecastFragment.class).getView().findViewById(R.id.forecastHourlyRowCol3);
        assertEquals(View.GONE, fourth.getVisibility());

        // The new feed adds a fourth hour at 16:00 to the first day and raises the temperature.
        server.put("/locations/fresno/forecast.json", forecast(80).replace(THURSDAY, ",{\"time\":\"2026-12-16T16:00:00-08:00\","
                + "\"temperature\":66,\"condition\":\"Rain\",\"icon\":\"rain\",\"windDirection\":315,\"windSpeed\":5}" + THURSDAY));
        fresno.refresh();
        // The wait is on the model rather than the view, so the row is checked only after the
        // resume.
        waitFor(() -> fresno.getMegafeed().getDailyForecasts().get(0).getHourlyPeriods().size() == 4);
        // A pause and resume must bring the hourly view up to date; the row view captured before
        // the refresh is the one asserted on, so it has to be updated in place.
        screen.pause().resume();
        assertEquals(View.VISIBLE, fourth.getVisibility());
        // The added 16:00 hour shows as 4pm.
        assertEquals("4pm", text(fourth, R.id.hour));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletRowsFollowARefreshOfTheHours() {
        FeedServer server = feedServer();
        // replace swaps every literal match. Only the hour entries end in a pop of 10 followed by
        // a closing brace, so the three hours get a pop of 0 while the days keep theirs.
        server.put("/locations/fresno/forecast.json", forecast(72).replace("\"pop\":10}", "\"pop\":0}"));
        WDTLocation fresno = fresno();
        WDTLocationManager.getInstance().addLocation(fresno, success -> { });
        View day = fragment(startMain(), ForecastDefaultFragment.class).getView().findViewById(R.id.forecastRowCol0);
        waitFor(() -> text(day, R.id.maxTemp).equals("75°"));
        // On the sw600dp layout the day row holds its own hour cells; a pop of zero hides the
        // value with INVISIBLE, which keeps its space, rather than GONE.
        View pop = day.findViewById(R.id.hourCell0).findViewById(R.id.pop);
        assertEquals(View.INVISIBLE, pop.getVisibility());
        assertEquals(View.VISIBLE, day.findViewById(R.id.hourCell2).getVisibility());

        // The pattern removes the comma and the whole 15:00 hour object, leaving the first day
        // with two hours whose pops are back at 10.
        server.put("/locations/fresno/forecast.json", forecast(80).replaceFirst(",\\{[^{]*T15:00[^}]*\\}", ""));
        fresno.refresh();
        // 83° is 80 + 3, which shows that the refreshed feed has been bound.
        waitFor(() -> text(day, R.id.maxTemp).equals("83°"));
        assertEquals(View.VISIBLE, pop.getVisibility());
        assertEquals("10%", ((android.widget.TextView) pop).getText().toString());
        // The third hour cell has no hour left to show, so it is hidden.
        assertEquals(View.GONE, day.findViewById(R.id.hourCell2).getVisibility());
    }
}
