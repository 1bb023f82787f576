/*
 * Robolectric tests of the tabbed location forecast, used when the phone collection layout
 * parameter is "ABCLocation". The layout value is set before each test and the earlier value put
 * back after. One test serves forecast and alert feeds for Fresno and switches the map, daily,
 * hourly and alerts tabs by their buttons, checking what each shows. The others check that a pause
 * stops delayed refreshes, that a resume keeps one map, and that a new selection releases the old
 * location's observers.
 */
package com.valteno.android.whitelabel.fragments.location;

import static com.valteno.android.whitelabel.fragments.location.LocationTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.forecast.LocationForecastFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import feedserver.FeedServer;

/** The tabbed forecast of a location page laid out as "ABCLocation": map, daily, hourly and alerts tabs. */
@RunWith(RobolectricTestRunner.class)
public class TabbedForecastTest {

    private Object layout;

    @Before
    public void tabbedLayout() {
        layout = setLocationParam("collectionLayoutPhone", "ABCLocation");
    }

    @After
    public void restore() {
        setLocationParam("collectionLayoutPhone", layout);
    }

    @Test
    public void tabsShowMapDaysHoursAndAlerts() {
        FeedServer server = feedServer();
        server.put("/locations/fresno/forecast.json", forecast(72));
        // The alerts tab later reads "Alerts 3" with these feeds: one regular alert with
        // lightningAlert true, plus one custom alert on the next line.
        server.put("/locations/fresno/alerts.json", "{\"alerts\":[{\"id\":\"a1\",\"title\":\"Flood Warning\"}],\"lightningAlert\":true}");
        server.put("/locations/fresno/custom_alerts.json", "{\"alerts\":[{\"id\":\"c1\",\"title\":\"Frost\"}]}");
        WDTLocation fresno = fresno();
        WDTLocationManager.getInstance().addLocation(fresno, success -> { });
        WDTLocationManager.getInstance().setSelectedLocation(fresno);
        View page = fragment(startMain(), LocationForecastFragment.class).getView();
        ExpandableListView days = (ExpandableListView) page.findViewById(R.id.listView);
        // The map tab is the one shown when the page first opens.
        assertEquals(View.VISIBLE, page.findViewById(R.id.mapFragmentContainer).getVisibility());

        page.findViewById(R.id.button2).performClick();
        // The daily tab fills the expandable list with 7 day groups, all collapsed. The first is
        // "Wednesday".
        waitFor(() -> days.getExpandableListAdapter().getGroupCount() == 7);
        assertEquals(View.VISIBLE, days.getVisibility());
        assertEquals("Wednesday", text(days.getExpandableListAdapter().getGroupView(0, false, null, days), R.id.forecastTitle));
        assertTrue(!days.isGroupExpanded(0));

        page.findViewById(R.id.button3).performClick();
        // The hourly tab reuses the same list and expands the first day. Its third child row is
        // the 3 PM hour, showing 64.
        assertTrue(days.isGroupExpanded(0));
        View hour = days.getExpandableListAdapter().getChildView(0, 2, false, null, days);
        assertEquals("3 PM", text(hour, R.id.forecastTitle));
        assertEquals("64", text(hour, R.id.maxTemp));

        // Both alert feeds must have loaded into the location before the 4000 ms idle and the tap
        // on the alerts tab, otherwise the count in its label would be incomplete.
        waitFor(() -> fresno.getAlerts() != null && fresno.getCustomAlerts() != null);
        idle(4000);
        page.findViewById(R.id.button4).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.alertsGroupContainer).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.alertsListScrollView).getVisibility());
        assertEquals("Alerts 3", text(page, R.id.button4));
    }

    @Test
    public void aPauseStopsTheDelayedRefreshAndAResumeKeepsOneMap() {
        feedServer().put("/locations/fresno/forecast.json", forecast(72));
        WDTLocation fresno = fresno();
        WDTLocationManager.getInstance().addLocation(fresno, success -> { });
        ActivityController<WHTMainActivity> screen = Robolectric.buildActivity(WHTMainActivity.class).setup().visible();
        LocationForecastFragment forecast = fragment(screen.get(), LocationForecastFragment.class);

        screen.pause();
        // The observer count is taken right after the pause. Four seconds of idling must not
        // change it, so no delayed refresh may run while paused.
        int observers = fresno.countObservers();
        idle(4000);
        assertEquals(observers, fresno.countObservers());

        screen.resume();
        waitFor(() -> true);
        // After the resume the fragment must still hold a single map.
        assertEquals(1, maps(forecast));
    }

    @Test
    public void aNewSelectionLetsGoOfTheOldLocation() {
        FeedServer server = feedServer();
        server.put("/locations/fresno/forecast.json", forecast(72));
        server.put("/locations/clovis/forecast.json", forecast(50));
        WDTLocation fresno = fresno();
        WDTLocation clovis = new WDTLocation("Clovis", new LatLng(36.82, -119.70));
        WDTLocationManager.getInstance().addLocation(fresno, success -> { });
        WDTLocationManager.getInstance().addLocation(clovis, success -> { });
        fragment(startMain(), LocationForecastFragment.class);
        // Fresno is the first added location, and nothing selects it explicitly. The wait confirms
        // the page loaded its feed before the selection moves to Clovis.
        waitFor(() -> fresno.getMegafeed() != null);

        WDTLocationManager.getInstance().setSelectedLocation(clovis);
        waitFor(() -> clovis.getMegafeed() != null);
        idle(4000);
        // After Clovis has loaded and four seconds have passed, Fresno must have no observers. A
        // late refresh must not re-register the old location.
        assertEquals(0, fresno.countObservers());
    }
}
