/*
 * Robolectric tests of the tropical alerts. The list fragment reads the location's tropical feed,
 * and a row opens the tropical detail activity, which hosts the shared CustomAlertDetailFragment.
 * The tests check that a reused row opens its own alert and that the list follows updates after a
 * pause. They also check that a rotation keeps one fragment, and that the detail shows title,
 * expiry, body, action-bar title and a working store button.
 */
package com.valteno.android.whitelabel.fragments.location.tropical;

import static com.valteno.android.whitelabel.fragments.location.alert.AlertTests.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.fragments.location.customAlert.CustomAlertDetailFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import feedserver.FeedServer;

/** Tropical alerts: the list row opens the tropical detail, which shows the custom alert. */
@RunWith(RobolectricTestRunner.class)
public class TropicalAlertTest {

    /**
     * WATCH has a headline, which the detail shows as its title in place of the list title.
     */
    private static final String WATCH = "{\"id\":\"t1\",\"title\":\"Tropical Storm Watch\",\"headline\":\"Tropical storm Ana nears the coast\",\"expires\":" + EXPIRES + "}";
    /**
     * WARNING has no headline or body; it serves as a second row and as the one alert left after
     * the update.
     */
    private static final String WARNING = "{\"id\":\"t2\",\"title\":\"Hurricane Warning\",\"expires\":" + EXPIRES + "}";

    @Test
    public void recycledRowOpensItsAlertAndUpdatesFollowAPause() {
        FeedServer server = feedServer();
        // WATCH comes first, so the reused row at the first position must open t1.
        server.put("/locations/fresno/tropical.json", "{\"alerts\":[" + WATCH + "," + WARNING + "]}");
        TropicalAlertListFragment list = new TropicalAlertListFragment();
        host(list);
        WDTLocation location = fresno();
        list.setLocation(location);
        ListView rows = list.getListView();
        row(rows, 2, 0);

        tapRecycledRow(list);
        assertEquals("t1", ((WDTCustomAlert) started().getParcelableExtra("alert")).getIdentifier());

        pauseAndResume();
        // The feed drops WATCH, and refresh() on the whole location must bring the list down to
        // the single Hurricane Warning row.
        server.put("/locations/fresno/tropical.json", "{\"alerts\":[" + WARNING + "]}");
        location.refresh();
        assertEquals("Hurricane Warning", text(row(rows, 1, 0), R.id.alertTitle));
    }

    @Test
    public void detailKeepsOneFragmentOnRotation() throws Exception {
        feedServer();
        // The extras are put in directly, with no Bundle, under the same "alert" and "location"
        // keys that a list row uses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WHTTropicalAlertDetailActivity.class)
                .putExtra("alert", new WDTCustomAlert(new JSONObject(WATCH))).putExtra("location", fresno());
        ActivityController<WHTTropicalAlertDetailActivity> rotated = Robolectric.buildActivity(WHTTropicalAlertDetailActivity.class, intent).setup().visible();
        rotated.recreate();
        // The tropical detail hosts the same fragment class as the custom detail, and only one
        // copy may survive recreation.
        assertEquals(1, count(rotated.get(), CustomAlertDetailFragment.class));
        assertEquals("Tropical storm Ana nears the coast", text(rotated.get().findViewById(R.id.fragmentContainer), R.id.alertTitle));
    }

    @Test
    public void rowOpensTropicalDetail() {
        // This alert has its own description and audio URL, so the body has both of its parts.
        feedServer().put("/locations/fresno/tropical.json", "{\"alerts\":[{\"id\":\"t1\","
                + "\"title\":\"Tropical Storm Watch\",\"headline\":\"Tropical storm Ana nears the coast\","
                + "\"description\":\"Winds to 50 mph.\",\"audioUrl\":\"http://example.com/ana.mp3\",\"expires\":" + EXPIRES + "}]}");
        TropicalAlertListFragment list = new TropicalAlertListFragment();
        host(list);
        list.setLocation(fresno());
        View row = row(list.getListView(), 1, 0);
        assertEquals("Tropical Storm Watch", text(row, R.id.alertTitle));
        assertEquals(until(), text(row, R.id.alertExpire));
        row.performClick();

        WHTTropicalAlertDetailActivity detail = open(WHTTropicalAlertDetailActivity.class, started());
        View screen = detail.findViewById(R.id.fragmentContainer);
        // The title is filled in after the detail opens, so the test waits for it before reading
        // the other views.
        waitFor(() -> text(screen, R.id.alertTitle).length() > 0);
        assertEquals("Tropical storm Ana nears the coast", text(screen, R.id.alertTitle));
        assertEquals(until(), text(screen, R.id.alertExpiry));
        // As in the custom detail, the body is the description, a blank line, then the audio URL.
        assertEquals("Winds to 50 mph.\n\nhttp://example.com/ana.mp3", text(screen, R.id.alertBody));
        // The action bar shows the location's name, not the alert's title.
        assertEquals("Fresno", detail.getSupportActionBar().getTitle().toString());
        buyOpensTheStoreAndBackReturns(detail);
    }
}
