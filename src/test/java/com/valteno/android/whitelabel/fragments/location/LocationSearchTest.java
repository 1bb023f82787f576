/*
 * Walks the add-location flow that starts from the sidebar's Manage Locations row. It covers a
 * place search over the served geocoder results, the confirm screen with its draggable map marker,
 * and saving into the location registry. The sidebar interface is chosen before each test and the
 * earlier interface type is restored after it. Each test calls openSearch first, because it serves
 * the places, launches the activity and sets the main field the tests read.
 */
package com.valteno.android.whitelabel.fragments.location;

import static com.valteno.android.whitelabel.fragments.location.LocationTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.interfaces.sidebar.WHTSidebarListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Add Location: search the places, pick one, confirm it on the map and save it. */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchTest {

    /**
     * The interface type in effect before the test, as returned by useInterface; it is put back
     * after the test.
     */
    private String interfaceType;
    /**
     * Set by openSearch and then used by the tests to look up fragments.
     */
    private WHTMainActivity main;

    @Before
    public void sidebar() throws Exception {
        interfaceType = useInterface("Sidebar");
    }

    @After
    public void restore() throws Exception {
        useInterface(interfaceType);
    }

    private LocationSearchFragment openSearch() {
        // Serves the four known places before launch, so any search is answered from them.
        feedServer().put("/geocoder/places.json", PLACES);
        main = startMain();
        // The interface is Sidebar here, so the sidebar list is found in the decor view, and its
        // Manage Locations row opens the location list.
        clickRow(view(main.getWindow().getDecorView(), WHTSidebarListView.class), "Manage Locations", false);
        fragment(main, WHTLocationListFragment.class).getView().findViewById(R.id.addLocationLayout).performClick();
        return fragment(main, LocationSearchFragment.class);
    }

    @Test
    public void searchListsMatchingPlacesAndIgnoresABlankField() {
        LocationSearchFragment search = openSearch();
        EditText field = (EditText) search.getView().findViewById(R.id.locationSearchAddress);
        ListView results = (ListView) search.getView().findViewById(R.id.locationSearchListView);

        field.setText("fresno");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Only the two places named with Fresno are listed, in the order of the feed.
        waitFor(() -> results.getAdapter().getCount() == 2);
        assertEquals(0, rowOf(results, "Fresno, CA"));
        assertEquals(1, rowOf(results, "Fresno Yosemite Airport"));

        // A blank query sent with the button is skipped, and the earlier two results stay.
        field.setText("   ");
        search.getView().findViewById(R.id.locationSearchButton).performClick();
        // Gives any work started by the blank query a chance to finish before the count is
        // checked.
        waitFor(() -> true);
        assertEquals(2, results.getAdapter().getCount());

        // Picking a row opens the confirm screen with the place's name in its editable address
        // field.
        clickRow(results, "Fresno, CA", false);
        LocationConfirmFragment confirm = fragment(main, LocationConfirmFragment.class);
        assertEquals("Fresno, CA", text(confirm.getView(), R.id.locationSaveAddress));
    }

    @Test
    public void saveKeepsTheEditedNameAtTheDraggedMarkerAndShowsTheList() throws Exception {
        LocationSearchFragment search = openSearch();
        EditText field = (EditText) search.getView().findViewById(R.id.locationSearchAddress);
        field.setText("clovis");
        search.getView().findViewById(R.id.locationSearchButton).performClick();
        clickRow((ListView) search.getView().findViewById(R.id.locationSearchListView), "Clovis, CA", false);
        LocationConfirmFragment confirm = fragment(main, LocationConfirmFragment.class);

        // A one-element array lets the anonymous callback hand the map out, since a captured local
        // cannot be reassigned.
        GoogleMap[] map = new GoogleMap[1];
        fragment(main, SupportMapFragment.class).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The marker appears only once the map is ready and the confirm screen has placed it.
        waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        Marker marker = map[0].getMarkers().get(0);
        // 36.8252 is the latitude of Clovis in the places feed.
        assertEquals(36.8252, marker.getPosition().latitude, 1e-6);
        assertTrue(marker.isDraggable());
        // Moves the marker as a user drag would; the save must take this new position rather than
        // the picked place's.
        map[0].dragMarker(marker, new LatLng(36.9, -119.6));

        ((EditText) confirm.getView().findViewById(R.id.locationSaveAddress)).setText("Cabin");
        // Saving with the edited name returns to the location list.
        confirm.getView().findViewById(R.id.locationSaveButton).performClick();

        WHTLocationListFragment list = fragment(main, WHTLocationListFragment.class);
        ListView rows = (ListView) list.getView().findViewById(R.id.locationListView);
        // The saved location appears as the first row.
        waitFor(() -> rowOf(rows, "Cabin") == 0);

        // A restart reads the registry again from the saved preferences.
        Field instance = WDTLocationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build a new manager.
        instance.set(null, null);
        // The saved id follows from the name, as the lookups here expect: Cabin becomes cabin, and
        // below Clovis, CA becomes clovis-ca.
        WDTLocation saved = WDTLocationManager.getInstance().getLocation("cabin");
        assertEquals("Cabin", saved.getName());
        assertEquals(36.9, saved.getLatitude(), 1e-6);
        assertEquals(-119.6, saved.getLongitude(), 1e-6);
    }

    @Test
    public void saveBeforeTheMapIsReadyKeepsThePickedPlace() {
        LocationSearchFragment search = openSearch();
        ((EditText) search.getView().findViewById(R.id.locationSearchAddress)).setText("clovis");
        search.getView().findViewById(R.id.locationSearchButton).performClick();
        clickRow((ListView) search.getView().findViewById(R.id.locationSearchListView), "Clovis, CA", false);
        // Runs the pending transaction so the confirm fragment's view exists, then saves at once
        // without waiting for the map.
        main.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof LocationConfirmFragment) {
                f.getView().findViewById(R.id.locationSaveButton).performClick();
            }
        }
        // Without a drag, the saved location keeps the picked coordinates from the feed.
        WDTLocation saved = WDTLocationManager.getInstance().getLocation("clovis-ca");
        assertEquals(36.8252, saved.getLatitude(), 1e-6);
        assertEquals(-119.7029, saved.getLongitude(), 1e-6);
    }
}
