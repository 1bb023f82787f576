/*
 * Checks which drawable the alert badge button picks for a location. Each location's alerts come
 * from the feed server, and the badge image's drawable id is read once the alerts have arrived.
 * One location gets an advisory and a watch, and the other gets one advisory plus the lightning
 * flag.
 */
package com.valteno.android.whitelabel.gui;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import feedserver.FeedServer;
import testsupport.TestSupport;

/** The sidebar's alert badge of a location shows the badge of its highest alert level. */
@RunWith(RobolectricTestRunner.class)
public class WHTLocationAlertBadgeButtonTest {

    private static final String WATCH = "{\"id\":\"w\",\"title\":\"Flood Watch\",\"level\":\"watch\"}";
    private static final String ADVISORY = "{\"id\":\"a\",\"title\":\"Wind Advisory\",\"level\":\"advisory\"}";

    @Test
    public void badgeShowsHighestLevelAndLightning() {
        FeedServer server = TestSupport.feedServer();
        // The advisory comes first in the list, so the watch's badge can win only by its level,
        // not by its position.
        server.put("/locations/visalia/alerts.json", "{\"alerts\":[" + ADVISORY + "," + WATCH + "]}");
        server.put("/locations/merced/alerts.json", "{\"alerts\":[" + ADVISORY + "],\"lightningAlert\":true}");

        assertEquals(R.drawable.alert_badge_orange, badgeOf(new WDTLocation("Visalia", new LatLng(36.33, -119.29))));
        assertEquals(R.drawable.ltg_alert_badge_yellow, badgeOf(new WDTLocation("Merced", new LatLng(37.30, -120.48))));
    }

    private static int badgeOf(WDTLocation location) {
        WHTLocationAlertBadgeButton badge = new WHTLocationAlertBadgeButton(RuntimeEnvironment.getApplication());
        badge.setLocation(location);
        // setLocation does not load the alerts before it returns, so the image is read only after
        // the location holds them.
        TestSupport.waitFor(() -> location.getAlerts() != null);
        return TestSupport.drawableOf(badge.badgeImage);
    }
}
