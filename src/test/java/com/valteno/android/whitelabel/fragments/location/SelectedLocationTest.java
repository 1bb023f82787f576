/*
 * Robolectric tests that the location page follows the location selected in WDTLocationManager
 * rather than the device location. Each test serves a forecast per saved location, selects one and
 * starts the main activity. It then reads the forecast and current-conditions views after a resume
 * or a change of selection. Other checks: a resume adds no second forecast map, and the previously
 * selected location keeps no observers.
 */
package com.valteno.android.whitelabel.fragments.location;

import static com.valteno.android.whitelabel.fragments.location.LocationTests.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.forecast.CurrentConditionsFragment;
import com.valteno.android.whitelabel.fragments.location.forecast.ForecastDefaultFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import feedserver.FeedServer;

/** The location page shows the selected location, whatever the device location is. */
@RunWith(RobolectricTestRunner.class)
public class SelectedLocationTest {

    /**
     * Serves a forecast for the new location's id before adding it, so the page finds data
     * whichever location it loads. The location is returned so a test can select it. Every
     * location here shares the same coordinates and differs only by name.
     */
    private static WDTLocation save(String name, FeedServer server, int temperature) {
        WDTLocation location = new WDTLocation(name, new LatLng(36.8, -119.7));
        server.put("/locations/" + location.getId() + "/forecast.json", forecast(temperature));
        WDTLocationManager.getInstance().addLocation(location, success -> { });
        return location;
    }

    @Test
    public void forecastStaysOnTheSelectedLocationAfterAResume() {
        FeedServer server = feedServer();
        // The device position also has a forecast, at 40. The expected maximum of "75°" comes from
        // the selected location's forecast(72), three more, not from the device's forecast.
        server.put("/locations/current/forecast.json", forecast(40));
        deviceAt(36.74, -119.79);
        WDTLocationManager.getInstance().setSelectedLocation(save("Fresno", server, 72));
        ActivityController<WHTMainActivity> screen = Robolectric.buildActivity(WHTMainActivity.class).setup().visible();
        View day = fragment(screen.get(), ForecastDefaultFragment.class).getView().findViewById(R.id.forecastRowCol0);
        waitFor(() -> text(day, R.id.maxTemp).equals("75°"));

        screen.pause().resume();
        waitFor(() -> true);
        // The value must still be 75° after pause and resume. The resume must not switch the page
        // to the device location.
        assertEquals("75°", text(day, R.id.maxTemp));
    }

    @Test
    public void pageFollowsANewSelection() {
        FeedServer server = feedServer();
        WDTLocationManager.getInstance().setSelectedLocation(save("Fresno", server, 72));
        WDTLocation clovis = save("Clovis", server, 50);
        WHTMainActivity main = startMain();
        View now = fragment(main, CurrentConditionsFragment.class).getView();
        waitFor(() -> text(now, R.id.currentConditionTemp).equals("72°"));

        WDTLocationManager.getInstance().setSelectedLocation(clovis);
        waitFor(() -> text(now, R.id.currentConditionTemp).equals("50°"));
        assertEquals("Clovis", text(now, R.id.locationName));
    }

    @Test
    public void aResumeKeepsOneForecastMap() {
        WDTLocationManager.getInstance().setSelectedLocation(save("Fresno", feedServer(), 72));
        ActivityController<WHTMainActivity> screen = Robolectric.buildActivity(WHTMainActivity.class).setup().visible();
        ForecastDefaultFragment forecast = fragment(screen.get(), ForecastDefaultFragment.class);

        screen.pause().resume();
        waitFor(() -> true);
        // maps counts the forecast maps in the fragment. A resume must reuse the existing map,
        // leaving exactly one.
        assertEquals(1, maps(forecast));
    }

    @Test
    public void aNewSelectionLetsGoOfTheOldLocationAndAClearedOneKeepsThePage() {
        FeedServer server = feedServer();
        WDTLocation fresno = save("Fresno", server, 72);
        WDTLocationManager.getInstance().setSelectedLocation(fresno);
        WDTLocation clovis = save("Clovis", server, 50);
        View now = fragment(startMain(), CurrentConditionsFragment.class).getView();
        waitFor(() -> text(now, R.id.currentConditionTemp).equals("72°"));

        WDTLocationManager.getInstance().setSelectedLocation(clovis);
        waitFor(() -> text(now, R.id.currentConditionTemp).equals("50°"));
        // Once the page shows Clovis, Fresno must have no observers left. The page must let go of
        // a location it no longer shows.
        assertEquals(0, fresno.countObservers());

        // Clearing the selection to null must leave the page showing the last location, Clovis,
        // instead of emptying it.
        WDTLocationManager.getInstance().setSelectedLocation(null);
        waitFor(() -> true);
        assertEquals("Clovis", text(now, R.id.locationName));
    }
}
