/*
 * Robolectric tests of the Manage Locations screen, opened from the sidebar's row of that name.
 * Each test registers feed answers on the test server, saves locations through the
 * WDTLocationManager singleton and starts the main activity. It then taps rows, the remove dialog
 * and the screen's buttons. It checks the shown rows, the selected location, the fragments that
 * open and the observers left behind. The interface is switched to the sidebar before each test
 * and switched back after it, so other test classes keep the interface they expect.
 */
package com.valteno.android.whitelabel.fragments.location;

import static com.valteno.android.whitelabel.fragments.location.LocationTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.forecast.CurrentConditionsFragment;
import com.valteno.android.whitelabel.fragments.location.forecast.ForecastDefaultFragment;
import com.valteno.android.whitelabel.fragments.settings.WHTSettingsFragment;
import com.valteno.android.whitelabel.fragments.support.WHTSupportFragment;
import com.valteno.android.whitelabel.interfaces.sidebar.WHTSidebarListView;
import com.valteno.android.whitelabel.store.WHTStoreFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import feedserver.FeedServer;

/** Manage Locations, opened from the sidebar's row: the device and saved locations, and what rows and buttons do. */
@RunWith(RobolectricTestRunner.class)
public class ManageLocationsTest {

    /**
     * Interface type that useInterface reported before the switch to "Sidebar", kept so restore
     * can put it back.
     */
    private String interfaceType;

    @Before
    public void sidebar() throws Exception {
        interfaceType = useInterface("Sidebar");
    }

    @After
    public void restore() throws Exception {
        useInterface(interfaceType);
    }

    /**
     * Adds a saved location with a callback that ignores the result. The tests that follow rely on
     * each add having taken effect by the time the screen opens.
     */
    private static void save(String name, double lat, double lon) {
        WDTLocationManager.getInstance().addLocation(new WDTLocation(name, new LatLng(lat, lon)), success -> { });
    }

    /**
     * The third argument to clickRow is false for a plain tap. The remove helper passes true where
     * the "Remove …?" dialog is expected. The returned fragment is the one the tap put on screen.
     */
    private static WHTLocationListFragment openList(WHTMainActivity main) {
        clickRow(view(main.getWindow().getDecorView(), WHTSidebarListView.class), "Manage Locations", false);
        return fragment(main, WHTLocationListFragment.class);
    }

    @Test
    public void listSelectsRemovesAndOpensSearchSettingsAndSupport() {
        // The geocoder answer is registered before the device position is set. The
        // current-location view can then name the place, and the test waits for "Fresno, CA".
        feedServer().put("/geocoder/places.json", PLACES);
        deviceAt(36.74, -119.79);
        save("Clovis", 36.82, -119.70);
        save("Visalia", 36.33, -119.29);
        WHTMainActivity main = startMain();
        WHTLocationListFragment list = openList(main);
        ListView rows = (ListView) list.getView().findViewById(R.id.locationListView);

        TextView current = (TextView) list.getView().findViewById(R.id.currentLocationLayout);
        waitFor(() -> current.getText().toString().equals("Fresno, CA"));
        // Only the two saved locations are rows of the adapter. The device location appears in its
        // own view, not in this count.
        assertEquals(2, rows.getAdapter().getCount());

        clickRow(rows, "Visalia", false);
        assertEquals("Visalia", WDTLocationManager.getInstance().getSelectedLocation().getName());

        // Passing true brings up a confirmation whose message names the row, "Remove Visalia?",
        // and nothing is removed until its positive button is pressed.
        clickRow(rows, "Visalia", true);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove Visalia?", org.robolectric.Shadows.shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 1);
        // Visalia was selected when it was removed, so the selection must move to Clovis, the only
        // saved location left.
        assertEquals("Clovis", WDTLocationManager.getInstance().getSelectedLocation().getName());

        list.getView().findViewById(R.id.addLocationLayout).performClick();
        fragment(main, LocationSearchFragment.class);
        // Popping the back stack returns to the list so the next button is clicked on the same
        // list view.
        main.getSupportFragmentManager().popBackStackImmediate();

        list.getView().findViewById(R.id.settingsButton).performClick();
        fragment(main, WHTSettingsFragment.class);
        main.getSupportFragmentManager().popBackStackImmediate();
        list.getView().findViewById(R.id.supportButton).performClick();
        fragment(main, WHTSupportFragment.class);
    }

    /**
     * Removes a row through its confirmation dialog, then waits until rowOf no longer finds the
     * name, that is until it returns a negative index.
     */
    private static void remove(ListView rows, String name) {
        clickRow(rows, name, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rowOf(rows, name) < 0);
    }

    @Test
    public void removingWithoutADeviceLocationKeepsAValidSelection() {
        // No deviceAt call here, so the screen has only saved locations to fall back on when a
        // removal touches the selection.
        feedServer();
        save("Clovis", 36.82, -119.70);
        save("Visalia", 36.33, -119.29);
        save("Tulare", 36.21, -119.35);
        ListView rows = (ListView) openList(startMain()).getView().findViewById(R.id.locationListView);

        // Removing Clovis must leave Visalia selected. Removing Tulare afterwards leaves one row
        // and must not disturb that selection.
        remove(rows, "Clovis");
        assertEquals("Visalia", WDTLocationManager.getInstance().getSelectedLocation().getName());
        remove(rows, "Tulare");
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Visalia", WDTLocationManager.getInstance().getSelectedLocation().getName());
    }

    @Test
    public void removingWhileNoneIsSelectedSelectsAnother() {
        feedServer();
        save("Clovis", 36.82, -119.70);
        save("Visalia", 36.33, -119.29);
        // Clearing the selection before the screen opens checks that a removal still picks a
        // remaining location when nothing was selected.
        WDTLocationManager.getInstance().setSelectedLocation(null);
        ListView rows = (ListView) openList(startMain()).getView().findViewById(R.id.locationListView);

        remove(rows, "Clovis");
        assertEquals("Visalia", WDTLocationManager.getInstance().getSelectedLocation().getName());
    }

    @Test
    public void closedScreenStopsFollowingTheLocations() {
        feedServer();
        save("Clovis", 36.82, -119.70);
        ActivityController<WHTMainActivity> screen = Robolectric.buildActivity(WHTMainActivity.class).setup().visible();
        openList(screen.get());
        // After pause, stop and destroy, the manager must report no observers. The closed screen
        // must not stay registered for location changes.
        screen.pause().stop().destroy();
        assertEquals(0, WDTLocationManager.getInstance().countObservers());
    }

    @Test
    public void firstSavedLocationShowsOnTheFirstTap() {
        FeedServer server = feedServer();
        WHTMainActivity main = startMain();
        for (String name : new String[] {"Pinecrest Hollow", "Lark Ferry", "Quill Bend"}) {
            // The forecast path uses the id of a location built with the same name and coordinates
            // as the one saved next. The temperature passed is the name's length: "Pinecrest
            // Hollow" gives 16, the other two names give 10, so the first location's values are
            // distinct.
            server.put("/locations/" + new WDTLocation(name, new LatLng(36, -119)).getId() + "/forecast.json",
                    forecast(name.length()));
            save(name, 36, -119);
        }
        clickRow(view(main.getWindow().getDecorView(), WHTSidebarListView.class), "Pinecrest Hollow", false);
        View now = fragment(main, CurrentConditionsFragment.class).getView();
        // With forecast(16) the current temperature reads "16°" and the first day's maximum "19°",
        // three more. The test expects both after a single tap on the first saved location.
        waitFor(() -> text(now, R.id.currentConditionTemp).equals("16°"));
        View day = fragment(main, ForecastDefaultFragment.class).getView().findViewById(R.id.forecastRowCol0);
        waitFor(() -> text(day, R.id.maxTemp).equals("19°"));
        assertEquals("Pinecrest Hollow", main.getHeaderBar().getTitle().toString());
    }

    @Test
    public void atTheLimitAddOpensTheStore() {
        feedServer();
        // i / 10.0 spreads the latitudes over 36.1 to 36.5, so the five saved locations sit at
        // different coordinates.
        for (int i = 1; i <= 5; i++) {
            save("Town " + i, 36 + i / 10.0, -119);
        }
        WHTLocationListFragment list = openList(startMain());
        TextView add = (TextView) list.getView().findViewById(R.id.addLocationLayout);
        // With five saved locations the add row's label changes to "More Locations...", and
        // tapping it must open the store instead of the search.
        assertEquals("More Locations...", add.getText().toString());
        add.performClick();
        assertTrue(fragment(list.getActivity(), WHTStoreFragment.class).isAdded());
    }
}
