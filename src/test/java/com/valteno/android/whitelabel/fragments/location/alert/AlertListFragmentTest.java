/*
 * Robolectric tests of the alert list of a location and the alert detail activity it opens. Alerts
 * come from feeds served for Fresno. AlertTests.host adds the list to the main screen, and the
 * intent a tap starts is then opened as the detail activity. Those tests check the row, the
 * detail's text, map overlays, share text, lookup by id and row recycling. Others cover updates
 * after a pause and a request made before the list is shown. Further checks: the detail screen
 * keeps one fragment on rotation or without extras, and its audio toggle returns to stopped when
 * playback ends.
 */
package com.valteno.android.whitelabel.fragments.location.alert;

import static com.valteno.android.whitelabel.fragments.location.alert.AlertTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.valteno.android.common.audio.WDTAudioPlaybackService;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.common.gui.WDTTriStateToggleButton;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.WHTMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import feedserver.FeedServer;

/** The alert list of a location: a row opens the detail screen; an alert opens by id; its audio toggle follows the playback. */
@RunWith(RobolectricTestRunner.class)
public class AlertListFragmentTest {

    /**
     * One alert carrying display colours, a swarm id, an expiry of EXPIRES and audio text. The row
     * and detail checks compare against these values.
     */
    private static final String ALERTS = "{\"alerts\":[{\"id\":\"a1\",\"title\":\"Flood Warning\",\"level\":\"warning\","
            + "\"swarmId\":\"FLW\",\"backgroundColor\":\"#cc0000\",\"textColor\":\"#ffff00\",\"expires\":" + EXPIRES
            + ",\"audioText\":\"A flood warning for Fresno.\"}]}";

    @Test
    public void rowOpensDetailWithBodyFromFeed() {
        FeedServer server = feedServer();
        server.put("/locations/fresno/alerts.json", ALERTS);
        server.put("/alerts/a1/detail.txt", "River flooding is expected tonight.");
        // Two frame feeds, one for the radar and one for the alert's swarm id "FLW". These are the
        // two tile overlays the detail map is waited for.
        server.put("/swarm/radar/frames.json", "[{\"time\":1765915200,\"tiles\":\"/swarm/radar/1/{z}/{x}/{y}.png\"}]");
        server.put("/swarm/FLW/frames.json", "[{\"time\":1765915200,\"tiles\":\"/swarm/FLW/1/{z}/{x}/{y}.png\"}]");
        AlertListFragment list = new AlertListFragment();
        host(list);
        list.setLocation(fresno());

        // row waits until the list holds exactly one row before laying out row 0, so the alert
        // feed has arrived.
        View row = row(list.getListView(), 1, 0);
        assertEquals("Flood Warning", text(row, R.id.alertTitle));
        assertEquals(until(), text(row, R.id.alertExpire));
        // The row background takes the alert's backgroundColor, #cc0000.
        assertEquals(Color.parseColor("#cc0000"), ((ColorDrawable) row.getBackground()).getColor());
        row.performClick();

        Intent intent = started();
        assertEquals(WHTLocationAlertDetailActivity.class.getName(), intent.getComponent().getClassName());
        WHTLocationAlertDetailActivity detail = open(WHTLocationAlertDetailActivity.class, intent);
        // The detail body comes from the alert's detail.txt feed, and the title and expiry come
        // from the alert passed in. The action bar shows the location name.
        View screen = detail.findViewById(R.id.fragmentContainer);
        waitFor(() -> text(screen, R.id.alertBody).equals("River flooding is expected tonight."));
        assertEquals("Flood Warning", text(screen, R.id.alertTitle));
        assertEquals(until(), text(screen, R.id.alertExpiry));
        assertEquals("Fresno", detail.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.storePreview).getVisibility());
        GoogleMap map = map((MapView) screen.findViewById(R.id.mapView));
        assertEquals("Fresno", map.getMarkers().get(0).getTitle());
        waitFor(() -> map.getTileOverlays().size() == 2);

        // A one-element array lets the lambda store the intent it finds, since a lambda cannot
        // assign a local.
        Intent[] share = new Intent[1];
        screen.findViewById(R.id.shareButton).performClick();
        waitFor(() -> (share[0] = started()) != null);
        // The share intent carries the actual send intent as its EXTRA_INTENT, whose text begins
        // with the alert title and location.
        Intent send = share[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Flood Warning for Fresno until "));
    }

    @Test
    public void openByIdOpensTheAlertOrSaysNotFound() {
        feedServer().put("/locations/fresno/alerts.json", ALERTS);
        AlertListFragment list = new AlertListFragment();
        WHTMainActivity main = host(list);
        WDTLocation location = fresno();
        list.setLocation(location);
        // Waiting for the row makes the alerts loaded before the lookups by id.
        row(list.getListView(), 1, 0);

        list.showAlertById("a1");
        assertEquals(WHTLocationAlertDetailActivity.class.getName(), started().getComponent().getClassName());

        // An unknown id starts no activity and instead shows a message on the main screen.
        list.showAlertById("gone");
        assertNull(started());
        assertTrue(texts(main.getWindow().getDecorView()).contains("Alert not found, network may be slow or alert may have expired."));
    }

    @Test
    public void recycledRowOpensItsAlertAndUpdatesFollowAPause() {
        FeedServer server = feedServer();
        server.put("/locations/fresno/alerts.json", "{\"alerts\":[{\"id\":\"a1\",\"title\":\"Flood Warning\"},{\"id\":\"a2\",\"title\":\"Wind Advisory\"}]}");
        AlertListFragment list = new AlertListFragment();
        host(list);
        WDTLocation location = fresno();
        list.setLocation(location);
        row(list.getListView(), 2, 0);

        // Row 0 is bound into the view made for row 1, as a scrolled list recycles it. The tap
        // must open a1, not the a2 the view was first made for.
        tapRecycledRow(list);
        assertEquals("a1", ((WDTAlert) started().getParcelableExtra("alert")).getId());

        pauseAndResume();
        server.put("/locations/fresno/alerts.json", ALERTS);
        // After pause and resume, a fresh request with a one-alert feed must still update the
        // list, leaving the single Flood Warning row.
        location.requestAlerts();
        assertEquals("Flood Warning", text(row(list.getListView(), 1, 0), R.id.alertTitle));
    }

    @Test
    public void alertAskedForBeforeTheListIsShownOpensOnceShown() {
        feedServer().put("/locations/fresno/alerts.json", ALERTS);
        mainScreen();
        AlertListFragment list = new AlertListFragment();
        WDTLocation location = fresno();
        list.setLocation(location);
        // The alert is asked for before its feed has loaded and before the list is on screen. It
        // must open only once host adds the list.
        list.showAlertById("a1");
        location.requestAlerts();
        waitFor(() -> location.getAlerts() != null);

        host(list);
        assertEquals("a1", ((WDTAlert) started().getParcelableExtra("alert")).getId());
    }

    @Test
    public void detailKeepsOneFragmentOnRotationAndOpensWithoutAlertOrLocation() throws Exception {
        feedServer().put("/alerts/a1/detail.txt", "River flooding is expected tonight.");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WHTLocationAlertDetailActivity.class)
                .putExtra("alert", new WDTAlert(new JSONObject("{\"id\":\"a1\",\"title\":\"Flood Warning\"}")))
                .putExtra("location", fresno());
        ActivityController<WHTLocationAlertDetailActivity> rotated = Robolectric.buildActivity(WHTLocationAlertDetailActivity.class, intent).setup().visible();
        // Recreating simulates a rotation, and the activity must not add a second detail fragment
        // on top of the restored one.
        rotated.recreate();
        assertEquals(1, count(rotated.get(), AlertDetailFragment.class));
        View screen = rotated.get().findViewById(R.id.fragmentContainer);
        GoogleMap map = map((MapView) screen.findViewById(R.id.mapView));
        waitFor(() -> text(screen, R.id.alertTitle).equals("Flood Warning"));
        assertEquals("Fresno", map.getMarkers().get(0).getTitle());

        // Without the alert extra the detail still shows one fragment and a map. Sharing falls
        // back to the plain text "Alert".
        intent.removeExtra("alert");
        WHTLocationAlertDetailActivity noAlert = open(WHTLocationAlertDetailActivity.class, intent);
        assertEquals(1, count(noAlert, AlertDetailFragment.class));
        map((MapView) noAlert.findViewById(R.id.mapView));
        noAlert.findViewById(R.id.shareButton).performClick();
        Intent[] share = new Intent[1];
        waitFor(() -> (share[0] = started()) != null);
        assertEquals("Alert", ((Intent) share[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // With no extras at all the activity adds no detail fragment.
        assertEquals(0, count(open(WHTLocationAlertDetailActivity.class, new Intent(intent).replaceExtras(new Bundle())), AlertDetailFragment.class));
    }

    @Test
    public void finishedAudioReturnsToggleToStopped() throws Exception {
        feedServer();
        String mp3 = "http://localhost:8917/audio/a1.mp3";
        // MediaInfo(1000, 0) gives the registered URL a 1000 ms duration with no preparation
        // delay, so playback ends within the 2000 ms idle below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Bundle extras = new Bundle();
        extras.putParcelable("alert", new WDTAlert(new JSONObject("{\"id\":\"a1\",\"title\":\"Flood Warning\",\"audioText\":\"" + mp3 + "\"}")));
        extras.putParcelable("location", fresno());
        WHTLocationAlertDetailActivity detail = open(WHTLocationAlertDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WHTLocationAlertDetailActivity.class).putExtras(extras));
        WDTTriStateToggleButton audio = (WDTTriStateToggleButton) detail.findViewById(R.id.playAlertAudio);

        audio.performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The toggle's tap asks for the playback service. The test builds and starts that service
        // itself from the started intent so playback actually begins.
        Robolectric.buildService(WDTAudioPlaybackService.class, play).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // While playing, the toggle shows the stop icon. Once the track ends it must turn
        // unchecked again.
        assertEquals(R.drawable.audio_stop, drawableOf(audio));
        idle(2000);
        assertFalse(audio.isChecked());
    }
}
