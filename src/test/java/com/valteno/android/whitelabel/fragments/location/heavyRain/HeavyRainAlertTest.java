/*
 * Robolectric tests of the heavy-rain alerts. The list fragment reads the location's heavy-rain
 * feed, and a row opens the heavy-rain detail activity. That activity shows a WHTMapFragment
 * centred on the location in place of an alert body. Further tests cover an alert selected by id
 * before the list is hosted, a reused row, and a rotation that must keep a single map.
 */
package com.valteno.android.whitelabel.fragments.location.heavyRain;

import static com.valteno.android.whitelabel.fragments.location.alert.AlertTests.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.fragments.map.WHTMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import feedserver.FeedServer;

/** Heavy rain: the list shows the heavy-rain feed, and a row opens the map at the location. */
@RunWith(RobolectricTestRunner.class)
public class HeavyRainAlertTest {

    @Test
    public void rowOfHeavyRainFeedOpensMapAtLocation() {
        FeedServer server = feedServer();
        // This alert has an expiry, yet its row is expected to hide the expiry line.
        server.put("/locations/fresno/heavy_rain.json", "{\"alerts\":[{\"id\":\"h1\",\"title\":\"Heavy Rain Alert\",\"expires\":" + EXPIRES + "}]}");
        // The custom-alert feed holds two alerts. The single heavy-rain row therefore proves the
        // list reads heavy_rain.json and not the custom alerts.
        server.put("/locations/fresno/custom_alerts.json", "{\"alerts\":[{\"id\":\"c1\",\"title\":\"Flood Alert\"},{\"id\":\"c2\",\"title\":\"Fire Alert\"}]}");
        HeavyRainAlertListFragment list = new HeavyRainAlertListFragment();
        host(list);
        list.setLocation(fresno());
        View row = row(list.getListView(), 1, 0);
        assertEquals("Heavy Rain Alert", text(row, R.id.alertTitle));
        // Unlike the custom and tropical rows, the heavy-rain row hides its expiry view.
        assertEquals(View.GONE, row.findViewById(R.id.alertExpire).getVisibility());
        row.performClick();

        WHTHeavyRainAlertDetailActivity detail = open(WHTHeavyRainAlertDetailActivity.class, started());
        assertEquals("Heavy Rain Event", detail.getSupportActionBar().getTitle().toString());
        Fragment shown = detail.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The map fragment's first child view is taken as the MapView.
        GoogleMap map = map((MapView) ((ViewGroup) shown.getView()).getChildAt(0));
        // The camera must reach exactly (36.74, -119.79), the point the test expects for the
        // location. LatLng.equals compares the values exactly.
        waitFor(() -> new LatLng(36.74, -119.79).equals(map.getCameraPosition().target));
        assertEquals(WHTMapFragment.class, shown.getClass());
    }

    @Test
    public void alertAskedForBeforeTheListIsShownOpensAndRecycledRowOpensItsAlert() {
        feedServer().put("/locations/fresno/heavy_rain.json", "{\"alerts\":[{\"id\":\"h1\",\"title\":\"Heavy Rain Alert\"},{\"id\":\"h2\",\"title\":\"Flash Flood Risk\"}]}");
        mainScreen();
        HeavyRainAlertListFragment list = new HeavyRainAlertListFragment();
        WDTLocation location = fresno();
        list.setLocation(location);
        // The alert is selected while the list has no host and before its feed has arrived. The
        // test then waits until the location holds the heavy-rain alerts.
        list.selectAlertById("h2");
        waitFor(() -> location.getHeavyRainAlerts() != null);

        // Only once the list is hosted must the earlier selection start the detail, with h2 as its
        // alert.
        host(list);
        assertEquals("h2", ((WDTCustomAlert) started().getParcelableExtra("alert")).getIdentifier());

        ListView rows = list.getListView();
        // With two rows built, a reused row at the first position must open h1.
        row(rows, 2, 0);
        tapRecycledRow(list);
        assertEquals("h1", ((WDTCustomAlert) started().getParcelableExtra("alert")).getIdentifier());
    }

    @Test
    public void detailKeepsOneMapOnRotation() {
        feedServer();
        // The intent carries only a location and no alert; the map detail needs nothing more.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WHTHeavyRainAlertDetailActivity.class).putExtra("location", fresno());
        ActivityController<WHTHeavyRainAlertDetailActivity> rotated = Robolectric.buildActivity(WHTHeavyRainAlertDetailActivity.class, intent).setup().visible();
        rotated.recreate();
        // The recreated activity gets a second of looper time to settle before its map fragments
        // are counted.
        idle(1000);
        assertEquals(1, count(rotated.get(), WHTMapFragment.class));
    }
}
