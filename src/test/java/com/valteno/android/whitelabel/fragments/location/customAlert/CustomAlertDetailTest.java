/*
 * Robolectric tests of the custom-alert screens. Each test serves alert JSON through the stub feed
 * server, drives either the list fragment or the detail activity, and checks views, map polygons
 * and camera, and the audio toggle. The detail activity receives a parcelable WDTCustomAlert under
 * the "alert" extra and the location under "location". floodIntent builds that intent directly, so
 * the rotation, audio and store tests skip the list. FLOOD and FIRE are shared JSON bodies that
 * each test places in its feeds in a different order.
 */
package com.valteno.android.whitelabel.fragments.location.customAlert;

import static com.valteno.android.whitelabel.fragments.location.alert.AlertTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.valteno.android.common.audio.WDTAudioPlaybackService;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.common.gui.WDTTriStateToggleButton;
import com.valteno.android.common.location.WDTLocation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import feedserver.FeedServer;
import unnamed.AlertRepository;

/** Custom alerts: the list row opens the detail with the alert's area on the map. */
@RunWith(RobolectricTestRunner.class)
public class CustomAlertDetailTest {

    /**
     * The full alert. Its description and audio URL become the detail's body and its two links.
     * Its first corner (36.6, -119.9) is the point the first test uses to tell its polygon from
     * FIRE's, and its corners bound the box the camera must land in.
     */
    static final String FLOOD = "{\"id\":\"c1\",\"title\":\"Flood Alert\",\"headline\":\"Flash flooding near Fresno\","
            + "\"eventName\":\"Flash Flood\",\"name\":\"flood1\",\"typeCode\":\"FFA\","
            + "\"description\":\"Avoid low roads. See http://example.com/flood\",\"audioUrl\":\"http://example.com/flood.mp3\","
            + "\"expires\":" + EXPIRES + ",\"polygon\":[[36.6,-119.9],[36.9,-119.9],[36.9,-119.6],[36.6,-119.6]]}";
    /**
     * A sparse alert with only id, title, expiry and three points. It gives the detail map a
     * second, unhighlighted shape, and gives the list a second row. None of its points is a FLOOD
     * corner.
     */
    static final String FIRE = "{\"id\":\"c2\",\"title\":\"Fire Alert\",\"expires\":" + EXPIRES
            + ",\"polygon\":[[37.0,-120.5],[37.2,-120.5],[37.2,-120.3]]}";

    @Test
    public void rowOpensDetailWithHighlightedAreaAndLinks() {
        FeedServer server = feedServer();
        // The location's feed lists only the flood, so the list has one row. The shared
        // custom-alert feed lists both alerts, so the detail map has two shapes to draw.
        server.put("/locations/fresno/custom_alerts.json", "{\"alerts\":[" + FLOOD + "]}");
        server.put("/alerts/custom.json", "{\"alerts\":[" + FIRE + "," + FLOOD + "]}");
        CustomAlertListFragment list = new CustomAlertListFragment();
        host(list);
        list.setLocation(fresno());
        View row = row(list.getListView(), 1, 0);
        assertEquals("Flood Alert", text(row, R.id.alertTitle));
        assertEquals(until(), text(row, R.id.alertExpire));
        // The click must wait until the repository holds both alerts from /alerts/custom.json.
        // Otherwise the detail map could show fewer than the two polygons asserted below.
        waitFor(() -> AlertRepository.getAlerts().size() == 2);
        row.performClick();

        // The detail is opened from the intent that the row click started, so it shows whatever
        // alert the row put in it.
        WHTCustomAlertDetailActivity detail = open(WHTCustomAlertDetailActivity.class, started());
        View screen = detail.findViewById(R.id.fragmentContainer);
        GoogleMap map = map((MapView) screen.findViewById(R.id.mapView));
        waitFor(() -> map.getPolygons().size() == 2);
        assertEquals("Flash flooding near Fresno", text(screen, R.id.alertTitle));
        assertEquals(until(), text(screen, R.id.alertExpiry));
        TextView body = (TextView) screen.findViewById(R.id.alertBody);
        // The body is the description, then a blank line, then the audio URL. Both the
        // description's URL and the audio URL are linked, which gives the two URLSpans counted
        // below.
        assertEquals("Avoid low roads. See http://example.com/flood\n\nhttp://example.com/flood.mp3", body.getText().toString());
        assertEquals(2, ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class).length);
        for (Polygon polygon : map.getPolygons()) {
            // Only FLOOD's polygon contains (36.6, -119.9). That one must be drawn with stroke
            // width 3, and FIRE's with width 1.
            boolean flood = polygon.getPoints().contains(new LatLng(36.6, -119.9));
            assertEquals(flood ? 3.0f : 1.0f, polygon.getStrokeWidth(), 0.01f);
        }
        LatLng target = map.getCameraPosition().target;
        // The camera must sit strictly inside the flood's bounding box, latitude 36.6 to 36.9 and
        // longitude -119.9 to -119.6. For example, its midpoint (36.75, -119.75) passes, while a
        // point on an edge fails.
        assertTrue(target.latitude > 36.6 && target.latitude < 36.9 && target.longitude > -119.9 && target.longitude < -119.6);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.storePreview).getVisibility());
    }

    @Test
    public void recycledRowOpensItsAlertAndUpdatesFollowAPause() {
        FeedServer server = feedServer();
        // FLOOD comes first here, so the first row and the alert expected from the tap below is
        // c1.
        server.put("/locations/fresno/custom_alerts.json", "{\"alerts\":[" + FLOOD + "," + FIRE + "]}");
        CustomAlertListFragment list = new CustomAlertListFragment();
        host(list);
        WDTLocation location = fresno();
        list.setLocation(location);
        ListView rows = list.getListView();
        row(rows, 2, 0);

        // A row view that the list has reused must still open the alert at its current position,
        // not one it was bound to earlier.
        tapRecycledRow(list);
        assertEquals("c1", ((WDTCustomAlert) started().getParcelableExtra("alert")).getIdentifier());

        // After a pause and resume, the list must still follow the location. The feed is cut to
        // FIRE alone and requested again, and the single row must then read Fire Alert.
        pauseAndResume();
        server.put("/locations/fresno/custom_alerts.json", "{\"alerts\":[" + FIRE + "]}");
        location.requestCustomAlerts();
        assertEquals("Fire Alert", text(row(rows, 1, 0), R.id.alertTitle));
    }

    @Test
    public void detailKeepsOneFragmentOnRotation() throws Exception {
        feedServer();
        // The detail is built straight from floodIntent and then recreated, as a rotation does.
        // The restored fragment must not be joined by a second one, and it must still show the
        // flood's headline.
        ActivityController<WHTCustomAlertDetailActivity> rotated = Robolectric.buildActivity(WHTCustomAlertDetailActivity.class, floodIntent()).setup().visible();
        rotated.recreate();
        assertEquals(1, count(rotated.get(), CustomAlertDetailFragment.class));
        assertEquals("Flash flooding near Fresno", text(rotated.get().findViewById(R.id.fragmentContainer), R.id.alertTitle));
    }

    @Test
    public void stopBroadcastLeavesAudioStopped() throws Exception {
        feedServer();
        WHTCustomAlertDetailActivity detail = openFlood();
        WDTTriStateToggleButton audio = (WDTTriStateToggleButton) detail.findViewById(R.id.playAlertAudio);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());

        // The playback service's control broadcast carries its state under "data". PLAYING must
        // check the toggle.
        broadcasts.sendBroadcast(new Intent(WDTAudioPlaybackService.ACTION_PLAYBACK_CONTROL).putExtra("data", WDTAudioPlaybackService.STATE_PLAYING));
        waitFor(() -> audio.isChecked());
        // A later STOPPED must uncheck the toggle again, rather than leave it showing playback.
        broadcasts.sendBroadcast(new Intent(WDTAudioPlaybackService.ACTION_PLAYBACK_CONTROL).putExtra("data", WDTAudioPlaybackService.STATE_STOPPED));
        waitFor(() -> !audio.isChecked());
    }

    /** Also: the store's header bar needed a host, so the buy button crashed. */
    @Test
    public void buyButtonOpensTheStore() throws Exception {
        feedServer();
        // The store check is run by the shared helper on the flood detail, opened without the
        // list.
        buyOpensTheStoreAndBackReturns(openFlood());
    }

    private static WHTCustomAlertDetailActivity openFlood() throws Exception {
        return open(WHTCustomAlertDetailActivity.class, floodIntent());
    }

    /**
     * Bundles FLOOD, parsed into a WDTCustomAlert, under "alert" and the location under
     * "location", the two extras the detail is started with. The JSONObject constructor throws
     * JSONException on bad JSON, hence the throws clause on the callers.
     */
    private static Intent floodIntent() throws Exception {
        Bundle extras = new Bundle();
        extras.putParcelable("alert", new WDTCustomAlert(new JSONObject(FLOOD)));
        extras.putParcelable("location", fresno());
        return new Intent(RuntimeEnvironment.getApplication(), WHTCustomAlertDetailActivity.class).putExtras(extras);
    }
}
