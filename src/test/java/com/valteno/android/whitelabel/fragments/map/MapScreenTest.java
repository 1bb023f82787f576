/*
 * Robolectric tests of the radar map tab on the main screen. Each test puts feeds on the stub feed
 * server: radar and cloud frames, custom alerts, storm and social reports, or lightning strikes.
 * It then opens the Radar tab through openMap and reads results back from WHTMapFragment.map, the
 * fragment's views, the header bar and PrefsStore. setUp gives every test a fresh server before
 * anything opens. openMap must run before view, marker, markerAt, openSettings or thumbnail,
 * because all of them read the current fragment and its map. putFrames spaces frames 600 seconds
 * apart from FIRST_FRAME, and time turns a frame index into the clock text the time stamp should
 * show.
 */
package com.valteno.android.whitelabel.fragments.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.text;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.customAlert.WHTCustomAlertDetailActivity;
import com.valteno.android.whitelabel.fragments.mediaViewer.VideoViewerFragment;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaViewerFragment;
import com.valteno.android.whitelabel.fragments.social.WHTSocialWeatherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import feedserver.FeedServer;
import testsupport.TestSupport;
import unnamed.AlertRepository;
import unnamed.PrefsStore;

/**
 * The radar map as the app opens it (its tab on the main screen), on feeds given to the stub feed
 * server; results are read back from the Maps stand-in, the views and the saved settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /** Radar frames every 10 minutes from this time (seconds, UTC). */
    private static final long FIRST_FRAME = 1765915200L;

    /**
     * Replaced in setUp for each test. Tests add paths before opening the map, or before a refresh
     * or camera move that reads them.
     */
    private FeedServer server;
    /**
     * Drives the main activity's life. recreate rotates it, and each openMap call replaces it with
     * a new activity.
     */
    private ActivityController<WHTMainActivity> screen;
    /**
     * The current activity, which must be read again from screen after every recreate.
     */
    private WHTMainActivity main;
    /**
     * The radar fragment found after the tab switch. Its map field is only usable once openMap's
     * wait has passed.
     */
    private WHTMapFragment map;

    @Before
    public void setUp() {
        server = TestSupport.feedServer();
    }

    @Test
    public void opensAtTheConfiguredRegionWithLocationMarkersTitleAndReportButton() {
        // A saved location added before the map opens, so the map must place a marker titled with
        // its name.
        WDTLocationManager.getInstance().addLocation(new WDTLocation("Clovis", new LatLng(36.8252, -119.7029)), ok -> { });
        openMap();

        // With no saved camera, the map must open at the configured region, checked to 1e-6
        // degrees at exactly zoom 8.
        CameraPosition camera = map.map.getCameraPosition();
        assertEquals(36.7378, camera.target.latitude, 1e-6);
        assertEquals(-119.7871, camera.target.longitude, 1e-6);
        assertEquals(8.0f, camera.zoom, 0f);
        assertNotNull(marker("Clovis"));
        assertEquals("Radar", main.getHeaderBar().getTitle().toString());

        // The report action found in the header bar must start the social weather activity.
        reportButton(main.getHeaderBar()).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WHTSocialWeatherActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void radarFramesLoadWithProgressAndPlayAnimatesThemWithTheirTimes() {
        // Eight frames are served; the assertions below expect the newest six to be animated.
        putFrames("radar", 8);
        openMap();
        final TextView stamp = (TextView) view(R.id.timeStamp);
        TestSupport.waitFor(() -> stamp.getText().length() > 0);

        // The latest 6 of 8 frames, plus the product's latest frame on top.
        assertEquals(7, map.map.getTileOverlays().size());
        // The progress bar counts the six frames. It is full and not visible once all of them have
        // loaded.
        ProgressBar progress = (ProgressBar) view(R.id.animationProgress);
        assertEquals(6, progress.getMax());
        assertEquals(6, progress.getProgress());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // Before playing, the stamp shows frame 7, the newest of frames 0 to 7.
        assertEquals(time(7), stamp.getText().toString().trim());

        // After 1.5 s of play the stamp shows frame 2, the oldest of the six animated frames 2 to
        // 7. After another 0.5 s it shows frame 3.
        view(R.id.animateButton).performClick();
        TestSupport.idle(1500);
        assertEquals(time(2), stamp.getText().toString().trim());
        TestSupport.idle(500);
        assertEquals(time(3), stamp.getText().toString().trim());
        // Mid-animation, only two of the seven overlays may be visible.
        int shown = 0;
        for (TileOverlay overlay : map.map.getTileOverlays()) {
            shown += overlay.isVisible() ? 1 : 0;
        }
        assertEquals(2, shown);

        // The refresh timer rebuilds the overlay every two minutes.
        Object overlay = map.swarmOverlay;
        // Two minutes of looper time let the refresh timer fire. A different object shows the
        // overlay was rebuilt, not reused.
        TestSupport.idle(120000);
        assertNotSame(overlay, map.swarmOverlay);
    }

    @Test
    public void settingsDialogChoicesAreSavedAndApplied() {
        // Both layers get frames, so the later switch to clouds has frames to load.
        putFrames("radar", 6);
        putFrames("clouds", 6);
        openMap();
        TestSupport.waitFor(() -> map.map.getTileOverlays().size() == 7);
        // Play is started so the dialog shows its opacity slider.
        view(R.id.animateButton).performClick();
        View dialog = openSettings();
        // The dialog checks its layer segment, which rebuilds the overlay; wait for its frames.
        TestSupport.waitFor(() -> map.map.getTileOverlays().size() == 7);

        assertTrue(((RadioButton) dialog.findViewById(R.id.standard)).isChecked());
        assertTrue(((RadioButton) dialog.findViewById(R.id.radar)).isChecked());
        // The opacity slider shows while animating; it runs opposite to opacity.
        SeekBar opacity = (SeekBar) dialog.findViewById(R.id.opacity);
        assertEquals(View.VISIBLE, opacity.getVisibility());
        // The slider starts at 50. Setting 20 gives transparency 0.2 on the first overlay, which
        // is 80% opaque.
        assertEquals(50, opacity.getProgress());
        opacity.setProgress(20);
        // setProgress does not end a drag, so the test calls the fragment's drag-end listener
        // itself to apply the value.
        map.onStopTrackingTouch(opacity);
        assertEquals(0.2f, map.map.getTileOverlays().get(0).getTransparency(), 1e-6f);

        // The satellite choice maps to MAP_TYPE_HYBRID. It is applied to the map at once and saved
        // under "mapType".
        dialog.findViewById(R.id.satellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.map.getMapType());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, PrefsStore.getInt("mapType", 0));

        // The clouds layer is saved under "iMapBaseLayer" and swaps the radar legend for the
        // satellite legend.
        dialog.findViewById(R.id.clouds).performClick();
        assertEquals("clouds", PrefsStore.getString("iMapBaseLayer"));
        assertEquals(View.VISIBLE, view(R.id.satelliteLegend).getVisibility());
        assertEquals(View.GONE, view(R.id.radarLegend).getVisibility());
        TestSupport.waitFor(() -> !map.map.getTileOverlays().isEmpty());
        UrlTileProvider tiles = (UrlTileProvider) map.map.getTileOverlays().get(0).getTileProvider();
        // UrlTileProvider takes (x, y, zoom), so x=1, y=2, zoom 3 fill the template's {z}/{x}/{y}
        // as 3/1/2.png under the time of the first cloud frame.
        assertTrue(tiles.getTileUrl(1, 2, 3).toString().endsWith("/swarm/clouds/" + FIRST_FRAME + "/3/1/2.png"));

        dialog.findViewById(R.id.checkboxStormReports).performClick();
        assertTrue(PrefsStore.getBoolean("showStormReports"));
    }

    @Test
    public void layersPanelPicksTheOverlayAndItsLegend() {
        openMap();
        view(R.id.layersButton).performClick();
        View panel = view(R.id.overlaysListPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());

        ListView list = (ListView) view(R.id.weatherOverlaysList);
        assertEquals("Watches & Warnings", list.getAdapter().getItem(2));
        // The click is given the adapter's view for position 2 and uses the position as the item
        // id as well.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("wxwarnings", map.overlayType);
        View legend = view(R.id.overlayLegend);
        assertEquals(View.VISIBLE, legend.getVisibility());
        ImageView colors = (ImageView) legend.findViewById(R.id.overlayLegend_colors);
        // TestSupport.drawableOf reads back which drawable resource the legend image shows.
        assertEquals(R.drawable.legend_wxwarnings_colors, TestSupport.drawableOf(colors));
        // The panel must close by itself within a second after a pick.
        TestSupport.idle(1000);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** Also: after the alert detail, the radar's refresh and layer change put their frames on the detail's map. */
    @Test
    public void opsHazardsDrawTheCustomAlertsAndTheirWindowOpensTheAlertAndBackTheRadar() {
        putFrames("radar", 6);
        // One custom alert with a colour and a four-point polygon, which the Ops Hazards layer
        // draws as a shape and a titled marker.
        server.put("/alerts/custom.json", "{\"alerts\":[{\"id\":\"ops1\",\"title\":\"Flood Watch\",\"typeCode\":\"FA\","
                + "\"color\":\"#00ff00\",\"polygon\":[[36.5,-120.0],[36.9,-120.0],[36.9,-119.5],[36.5,-119.5]]}]}");
        // Starts the repository so it loads /alerts/custom.json; the wait below holds the map back
        // until the alert is there.
        AlertRepository.getInstance();
        TestSupport.waitFor(() -> AlertRepository.getAlerts().size() == 1);
        openMap();
        view(R.id.layersButton).performClick();
        ListView list = (ListView) view(R.id.weatherOverlaysList);
        assertEquals("Ops Hazards", list.getAdapter().getItem(1));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The alert's marker carries its title, and it appears only after the layer is picked.
        TestSupport.waitFor(() -> marker("Flood Watch") != null);

        assertEquals(1, map.map.getPolygons().size());
        assertEquals(4, map.map.getPolygons().get(0).getPoints().size());
        Marker flood = marker("Flood Watch");
        // A marker click opens its info window. A click on the window must then start the
        // custom-alert detail with that alert under "alert".
        map.map.clickMarker(flood);
        map.map.clickInfoWindow(flood);
        Intent next = TestSupport.started();
        assertEquals(WHTCustomAlertDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ops1", ((WDTCustomAlert) next.getParcelableExtra("alert")).getIdentifier());

        // The detail goes through its whole life, from setup to destroy, as a visit to it and back
        // would.
        Robolectric.buildActivity(WHTCustomAlertDetailActivity.class, next).setup().visible().pause().stop().destroy();
        // Two minutes of looper time let the radar refresh fire after the detail is gone. Its
        // frames must reach the radar map again.
        TestSupport.idle(120000);
        TestSupport.waitFor(() -> map.map.getTileOverlays().size() == 6);
        // A one-frame Watches & Warnings feed; picking that layer must raise the overlay count
        // from 6 to 7.
        putFrames("wxwarnings", 1);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        TestSupport.waitFor(() -> map.map.getTileOverlays().size() == 7);
    }

    @Test
    public void stormReportsAreClusteredWithTheirInfoWindows() {
        putStormReports();
        openMap();
        openSettings().findViewById(R.id.checkboxStormReports).performClick();
        // The lone tornado report's marker shows that the reports have been drawn.
        TestSupport.waitFor(() -> markerAt(37.5) != null);

        // The hail and wind reports, 0.02 degrees apart, must share one cluster placed at the hail
        // report's latitude. No marker may sit at the wind report's latitude.
        Marker cluster = markerAt(36.70);
        assertEquals(null, markerAt(36.72));
        map.map.clickMarker(cluster);
        // The cluster's window counts its reports and shows the hail report's title below.
        assertEquals("2 Reports", text(map.map.getInfoWindowView(), R.id.infoTitle));
        assertEquals("Hail 1.00 in", text(map.map.getInfoWindowView(), R.id.infoSubtitle));

        map.map.clickMarker(markerAt(37.5));
        assertEquals("Tornado", text(map.map.getInfoWindowView(), R.id.infoTitle));
        // A single report's window shows its title, and its time in the device's default time zone
        // as M/d/yy, h:mm a.
        assertEquals(localTime("2026-12-16T18:05:00Z", "M/d/yy, h:mm a"), text(map.map.getInfoWindowView(), R.id.infoSubtitle));
    }

    @Test
    public void zoomingInSplitsAClusterOfStormReports() {
        putStormReports();
        openMap();
        openSettings().findViewById(R.id.checkboxStormReports).performClick();
        TestSupport.waitFor(() -> markerAt(37.5) != null);
        assertEquals(null, markerAt(36.72));

        // Zoom 14 at a point between the two close reports must split their cluster, so both
        // latitudes then get markers.
        map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36.71, -119.79), 14));
        TestSupport.waitFor(() -> markerAt(36.72) != null);
        assertNotNull(markerAt(36.70));
    }

    @Test
    public void socialReportsShowTheirThumbnailWindowAndOpenThePhotoOrVideo() {
        // Two reports: the first has a thumbnail and an author, the second a video. They lie far
        // enough apart to get separate markers.
        server.put("/socialweather/reports.json", "[{\"title\":\"Hail in Clovis\",\"author\":\"Ann\","
                + "\"primaryimage\":\"http://localhost:8917/img/1.png\",\"thumbnail\":\"http://localhost:8917/img/1t.png\","
                + "\"latitude\":36.8,\"longitude\":-119.7,\"date\":\"2026-12-16T19:30:00Z\"},"
                + "{\"title\":\"Funnel cloud\",\"primaryimage\":\"http://localhost:8917/img/2.png\","
                + "\"video\":\"http://localhost:8917/v/2.mp4\",\"latitude\":37.6,\"longitude\":-118.4}]");
        openMap();
        openSettings().findViewById(R.id.checkboxSocialWeatherReports).performClick();
        TestSupport.waitFor(() -> markerAt(36.8) != null && markerAt(37.6) != null);

        Marker photo = markerAt(36.8);
        // The photo report's window shows its title, with its author as the subtitle.
        map.map.clickMarker(photo);
        assertEquals("Hail in Clovis", text(map.map.getInfoWindowView(), R.id.infoTitle));
        assertEquals("Ann", text(map.map.getInfoWindowView(), R.id.infoSubtitle));
        // A click on the window must open the media viewer, titled with the report's title.
        map.map.clickInfoWindow(photo);
        WHTMediaViewerFragment viewer = TestSupport.shown(main, WHTMediaViewerFragment.class);
        assertTrue(text(viewer.getView(), R.id.title).startsWith("Hail in Clovis"));

        Marker video = markerAt(37.6);
        // A report with a video must open the video viewer instead.
        map.map.clickMarker(video);
        map.map.clickInfoWindow(video);
        TestSupport.shown(main, VideoViewerFragment.class);
    }

    /** The screen keeps no fragments over a rotation; the settings dialog closes with the old one. */
    @Test
    public void aRotationWithTheSettingsDialogOpenRebuildsTheScreen() {
        openMap();
        openSettings();
        // recreate builds a new activity, so main is read again before anything is checked.
        screen.recreate();
        main = screen.get();
        TestSupport.idle(500);
        assertNotNull(main.getScreen());
        // The settings dialog must not come back with the new activity.
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("mapSettingsDialog"));
    }

    /** An image that arrives reopens the window of the marker it was loaded for, not of the first one. */
    @Test
    public void socialReportWindowsReopenOnTheirOwnMarkerWhenTheirImageArrives() throws Exception {
        // Image URLs of its own: Picasso joins a load to one that an earlier test may have left open under the same URL.
        StringBuilder reports = new StringBuilder("[");
        // 36.0 and 36.01, and 35.0 and 35.01, lie close enough to cluster, while 36.8 and 37.6
        // stand apart. Each cluster is found by the first latitude of its pair.
        double[][] places = {{36.8, -119.7}, {37.6, -118.4}, {36.0, -120.5}, {36.01, -120.5}, {35.0, -121.5}, {35.01, -121.5}};
        for (int i = 0; i < places.length; i++) {
            // Report i gets its own image and thumbnail path; for example, report 2 at (36.0,
            // -120.5) gets /window/2t.png.
            reports.append(i > 0 ? "," : "").append("{\"title\":\"Report ").append(i).append("\",\"primaryimage\":\"http://localhost:8917/window/")
                    .append(i).append(".png\",\"thumbnail\":\"http://localhost:8917/window/").append(i).append("t.png\",\"latitude\":")
                    .append(places[i][0]).append(",\"longitude\":").append(places[i][1]).append('}');
            // Each thumbnail path serves a real PNG, so its load can succeed.
            server.put("/window/" + i + "t.png", png());
        }
        server.put("/socialweather/reports.json", reports.append(']').toString());
        openMap();
        openSettings().findViewById(R.id.checkboxSocialWeatherReports).performClick();
        TestSupport.waitFor(() -> markerAt(36.8) != null && markerAt(35.0) != null);

        // Two single reports, then two clusters; each image is loaded, as none is cached.
        for (double[] pair : new double[][] {{36.8, 37.6}, {36.0, 35.0}}) {
            for (double latitude : pair) {
                Marker marker = markerAt(latitude);
                // The bitmap shown before the click, so the loop can tell a newly arrived image
                // from the previous window's.
                Bitmap before = thumbnail();
                map.map.clickMarker(marker);
                // Polls up to 100 rounds, running the looper for 250 ms and sleeping 50 ms of real
                // time, until a thumbnail appears that differs from before.
                for (int i = 0; i < 100 && (thumbnail() == null || thumbnail() == before); i++) {
                    TestSupport.idle(250);
                    Thread.sleep(50);
                }
                // The window reopened after the load must belong to the marker just clicked. The
                // map's private infoWindowMarker field is read to check this.
                assertTrue(thumbnail() != null && thumbnail() != before);
                assertSame(marker, ReflectionHelpers.getField(map.map, "infoWindowMarker"));
            }
        }
    }

    @Test
    public void lightningLayerLocateAndShare() {
        long now = System.currentTimeMillis() / 1000L;
        // Two strikes 60 s and 30 s old lie close together, one 90 s old stands apart, and one
        // 7200 s old is expected to get no marker.
        server.put("/lightning/strikes.json", "[{\"latitude\":36.70,\"longitude\":-119.75,\"time\":" + (now - 60) + "},"
                + "{\"latitude\":36.71,\"longitude\":-119.74,\"time\":" + (now - 30) + "},"
                + "{\"latitude\":37.60,\"longitude\":-118.40,\"time\":" + (now - 90) + "},"
                + "{\"latitude\":36.00,\"longitude\":-119.00,\"time\":" + (now - 7200) + "}]");
        putFrames("radar", 6);
        // Location permission and a device position at (36.6, -119.5). The test waits until the
        // location manager has it, so the locate button has a place to centre on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.deviceAt(36.6, -119.5);
        TestSupport.waitFor(() -> WDTLocationManager.getInstance().getCurrentLocation() != null);
        openMap();

        openSettings().findViewById(R.id.checkboxLightning).performClick();
        // The close pair must become a "2 strikes" marker and the lone recent strike a "Lightning
        // strike" marker.
        TestSupport.waitFor(() -> marker("2 strikes") != null);
        assertNotNull(marker("Lightning strike"));
        assertEquals(null, markerAt(36.00));

        // Locate turns on the my-location layer and moves to zoom 10 at the device's latitude.
        view(R.id.locateButton).performClick();
        assertTrue(map.map.isMyLocationEnabled());
        TestSupport.waitFor(() -> map.map.getCameraPosition().zoom == 10f);
        assertEquals(36.6, map.map.getCameraPosition().target.latitude, 1e-6);

        // Share opens a chooser. The wrapped ACTION_SEND carries a PNG and text starting "Current
        // radar from ".
        view(R.id.shareButton).performClick();
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Current radar from "));
    }

    @Test
    public void aNewMapStartsAtTheSavedCamera() {
        openMap();
        // The camera is moved, then the fragment is hidden. The map opened next must start at that
        // camera.
        map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.0, -100.0), 6));
        map.onHiddenChanged(true);

        openMap();
        CameraPosition camera = map.map.getCameraPosition();
        assertEquals(40.0, camera.target.latitude, 1e-6);
        assertEquals(-100.0, camera.target.longitude, 1e-6);
        assertEquals(6.0f, camera.zoom, 0f);
    }

    @Test
    public void aCameraMoveRebuildsAnOverlayWhoseFramesFailed() {
        openMap();
        // No radar frames are served, so the overlay build fails and swarmOverlay is left null.
        TestSupport.waitFor(() -> map.swarmOverlay == null);

        // Once frames exist, a camera move alone must rebuild the overlay: six frames plus the
        // latest frame on top make 7.
        putFrames("radar", 6);
        map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36.7, -119.8), 9));
        TestSupport.waitFor(() -> map.map.getTileOverlays().size() == 7);
        assertNotNull(map.swarmOverlay);
    }

    // Helpers

    /** Opens the Radar tab of the main screen; returns once the map has loaded. */
    private void openMap() {
        screen = Robolectric.buildActivity(WHTMainActivity.class).setup().visible();
        main = screen.get();
        TestSupport.tab(main, "Radar");
        map = TestSupport.shown(main, WHTMapFragment.class);
        // The map field is set asynchronously, so every caller must get past this wait before it
        // reads map.map.
        TestSupport.waitFor(() -> map.map != null && map.map.getCameraPosition().zoom != 2f);
    }

    /** The settings dialog opened by the info button. */
    private View openSettings() {
        view(R.id.infoButton).performClick();
        OverlaySettingsDialog dialog = TestSupport.shown(main, OverlaySettingsDialog.class);
        return dialog.getView();
    }

    private View view(int id) {
        // Searches only the map fragment's view, not the whole activity.
        return map.getView().findViewById(id);
    }

    /**
     * Writes count frames for the layer, 600 s apart from FIRST_FRAME, each with a tile template.
     * For example, i = 2 gives time FIRST_FRAME + 1200 and tiles under /swarm/<layer>/<that
     * time>/{z}/{x}/{y}.png.
     */
    private void putFrames(String layer, int count) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            long time = FIRST_FRAME + 600L * i;
            json.append(i > 0 ? "," : "").append("{\"time\":").append(time)
                    .append(",\"tiles\":\"/swarm/").append(layer).append('/').append(time).append("/{z}/{x}/{y}.png\"}");
        }
        server.put("/swarm/" + layer + "/frames.json", json.append(']').toString());
    }

    /** The bitmap shown in the open info window's thumbnail, or null. */
    private Bitmap thumbnail() {
        View window = map.map.getInfoWindowView();
        ImageView image = window == null ? null : (ImageView) window.findViewById(R.id.infoThumbnail);
        // Null when no window is open, when the window has no thumbnail view, or when its drawable
        // is not a BitmapDrawable.
        return image != null && image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    private static byte[] png() {
        // An 8 by 8 red bitmap encoded as PNG; PNG is lossless, so the quality of 100 does not
        // change it.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void putStormReports() {
        // Hail and wind lie 0.02 degrees apart and cluster at the opening zoom. The tornado, far
        // away, keeps its own marker.
        server.put("/stormreports.json", "[{\"type\":\"hail\",\"title\":\"Hail 1.00 in\",\"latitude\":36.70,\"longitude\":-119.80,"
                + "\"date\":\"2026-12-16T19:30:00Z\"},"
                + "{\"type\":\"wind\",\"title\":\"Wind 60 mph\",\"latitude\":36.72,\"longitude\":-119.78,\"date\":\"2026-12-16T19:40:00Z\"},"
                + "{\"type\":\"tornado\",\"title\":\"Tornado\",\"latitude\":37.5,\"longitude\":-118.5,\"date\":\"2026-12-16T18:05:00Z\"}]");
    }

    /** The clock time of frame i as the time stamp shows it. */
    private static String time(int i) {
        // Frame i's seconds are multiplied by 1000 for Date and formatted h:mm a in the default
        // time zone; for example, time(7) is FIRST_FRAME + 4200 s.
        return new SimpleDateFormat("h:mm a", Locale.US).format(new Date((FIRST_FRAME + 600L * i) * 1000L));
    }

    private static String localTime(String iso, String pattern) {
        try {
            // The X pattern accepts a trailing Z as UTC. The result is formatted in the default
            // time zone, and a parse failure fails the test.
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US);
            return new SimpleDateFormat(pattern, Locale.US).format(in.parse(iso));
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }

    private Marker marker(String title) {
        // Returns the first marker whose title matches exactly, or null.
        for (Marker marker : map.map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    private Marker markerAt(double latitude) {
        // Matches on latitude alone, within 1e-6 degrees, and returns the first such marker or
        // null.
        for (Marker marker : map.map.getMarkers()) {
            if (Math.abs(marker.getPosition().latitude - latitude) < 1e-6) {
                return marker;
            }
        }
        return null;
    }

    /** The header bar's report-weather action (the image with a click listener). */
    private static View reportButton(View view) {
        // Depth-first search. The exact-class check passes over ImageView subclasses such as
        // ImageButton, and only an image with a click listener counts.
        if (view.getClass() == ImageView.class && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = reportButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
