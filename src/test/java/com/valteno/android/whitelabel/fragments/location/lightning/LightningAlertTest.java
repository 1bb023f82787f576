/*
 * Robolectric tests of the lightning entry in the location's alert list. The location's alerts
 * feed sets lightningAlert and its time, the list shows a Lightning Alert row, and that row opens
 * the lightning detail. The detail's map draws a range circle around the location. The first test
 * also covers a pause and resume and a rotation of the detail; the second checks that the row goes
 * away once later feeds drop the lightning.
 */
package com.valteno.android.whitelabel.fragments.location.lightning;

import static com.valteno.android.whitelabel.fragments.location.alert.AlertTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.valteno.android.common.location.WDTLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import feedserver.FeedServer;

/** Lightning: the row shows when the location has a lightning alert; the detail shows its range. */
@RunWith(RobolectricTestRunner.class)
public class LightningAlertTest {

    @Test
    public void rowOpensDetailWithRangeAndText() {
        // The alert is issued 300 seconds ago, in epoch seconds. This gives the row's "detected N
        // min ago" text a whole number of minutes to show.
        long issued = System.currentTimeMillis() / 1000 - 300;
        feedServer().put("/locations/fresno/alerts.json",
                "{\"alerts\":[],\"lightningAlert\":true,\"lightningAlertTime\":" + issued + "}");
        LocationAlertFragment list = new LocationAlertFragment();
        host(list);
        WDTLocation location = fresno();
        list.setLocation(location);
        // The location screen hands the location on again when its alerts arrive.
        waitFor(() -> location.getAlerts() != null);
        list.setLocation(location);
        View row = row(list.getListView(), 1, 0);
        assertEquals("Lightning Alert", text(row, R.id.alertTitle));
        // Any number of minutes is accepted, since the clock moves between the feed being built
        // and the row being drawn.
        assertTrue(text(row, R.id.alertExpire).matches("Lightning detected \\d+ min ago"));
        row.performClick();

        ActivityController<WHTLightningDetailActivity> screenController =
                Robolectric.buildActivity(WHTLightningDetailActivity.class, started()).setup().visible();
        WHTLightningDetailActivity detail = screenController.get();
        View screen = detail.findViewById(R.id.fragmentContainer);
        // The label gives the range as 9 miles (16km). The circle radius asserted below is that 16
        // km in metres.
        assertEquals("Lightning strikes detected within 9 miles (16km)\nof Fresno", text(screen, R.id.bottomLabel));
        GoogleMap map = map((MapView) screen.findViewById(R.id.mapView));
        waitFor(() -> map.getCircles().size() == 1);
        Circle range = map.getCircles().get(0);
        // A Maps circle radius is in metres, so 16000 is 16 km. The circle must be centred on the
        // location's own LatLng.
        assertEquals(16000, range.getRadius(), 0.1);
        assertEquals(location.getLatLng(), range.getCenter());
        assertTrue(detail.getSupportActionBar().getTitle().toString().startsWith("Lightning detected"));

        // Also: a pause removed the circle, and the resume did not draw it again.
        screenController.pause().resume();
        // A second of looper time after the resume, so that any late redraw would have happened.
        idle(1000);
        assertEquals(1, map.getCircles().size());
        assertEquals(16000, map.getCircles().get(0).getRadius(), 0.1);

        // Also: a rotation added a second detail over the restored one, whose location was lost.
        screenController.recreate();
        View rotated = screenController.get().findViewById(R.id.fragmentContainer);
        GoogleMap rotatedMap = map((MapView) rotated.findViewById(R.id.mapView));
        // The recreated detail must draw both its marker and its circle. Both need the location
        // that the restored fragment has to keep.
        waitFor(() -> rotatedMap.getMarkers().size() == 1 && rotatedMap.getCircles().size() == 1);
        assertEquals(1, count(screenController.get(), LightningDetailFragment.class));
        assertEquals("Lightning strikes detected within 9 miles (16km)\nof Fresno", text(rotated, R.id.bottomLabel));
    }

    @Test
    public void rowFollowsLightningUpdatesAfterAPause() {
        long issued = System.currentTimeMillis() / 1000 - 300;
        FeedServer server = feedServer();
        server.put("/locations/fresno/alerts.json", "{\"alerts\":[],\"lightningAlert\":true,\"lightningAlertTime\":" + issued + "}");
        // The lightning feed is empty and is requested only after the alerts refresh, so the list
        // has nothing left to show.
        server.put("/locations/fresno/lightning.json", "{\"alerts\":[]}");
        LocationAlertFragment list = new LocationAlertFragment();
        host(list);
        WDTLocation location = fresno();
        list.setLocation(location);
        waitFor(() -> location.getAlerts() != null);
        list.setLocation(location);
        row(list.getListView(), 1, 0);

        // After a pause and resume, the alerts feed loses its lightning flag. Once the location
        // reports no lightning and the lightning feed is requested, the list must empty.
        pauseAndResume();
        server.put("/locations/fresno/alerts.json", "{\"alerts\":[]}");
        location.requestAlerts();
        waitFor(() -> !location.getAlerts().hasLightningAlert());
        location.requestLightning();
        waitFor(() -> list.getListAdapter().getCount() == 0);
    }
}
