/*
 * Checks the tab interface the default config gives the main screen, which has one tab per item of
 * the first feature group. The tests cover the tab titles and icons and switching between
 * features. They also cover badge counts, rebuilding the bar for a changed main screen, and the
 * first tab taking the place name of a device fix. The second test edits the shared config in
 * place and restores it in finally.
 */
package com.valteno.android.whitelabel.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.WHTLocationFragment;
import com.valteno.android.whitelabel.fragments.location.forecast.CurrentConditionsFragment;
import com.valteno.android.whitelabel.fragments.map.WHTMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import feedserver.FeedServer;
import testsupport.TestSupport;
import unnamed.AppConfig;

/**
 * The main screen with the config's interface (Tab): one tab per feature of the first group.
 */
@RunWith(RobolectricTestRunner.class)
public class WHTTabInterfaceTest {

    @Test
    public void tabsShowTheFirstGroupAndSwitchFeatures() {
        TestSupport.feedServer();
        WDTLocation fresno = TestSupport.fresno();
        // Adding a location gives the location tab something to show, and the callback is ignored.
        WDTLocationManager.getInstance().addLocation(fresno, success -> { });
        WHTMainActivity main = TestSupport.mainScreen();
        // The main screen is not ready at once, so the test waits until it exists before reading
        // features.
        TestSupport.waitFor(() -> main.getScreen() != null);

        Fragment ui = main.getSupportFragmentManager().findFragmentById(R.id.rootInterface);
        assertTrue(ui instanceof WHTTabInterface);
        ViewGroup tabBar = main.findViewById(R.id.tabBar);
        // There are eight tabs, one for each item of the first feature group in the test config.
        assertEquals(8, tabBar.getChildCount());
        assertEquals("Radar", title(tabBar, 1));
        assertEquals(R.drawable.location_selected, icon(tabBar, 0));
        // getFeature(0, n) is the feature behind tab n; tab 0 is the location feature, and it
        // starts selected and visible.
        assertTrue(main.getScreen().getFeature(0, 0) instanceof WHTLocationFragment);
        assertTrue(main.getScreen().getFeature(0, 0).isVisible());

        // The location tab's title follows the selected location.
        WDTLocationManager.getInstance().setSelectedLocation(fresno);
        assertEquals("Fresno", title(tabBar, 0));

        // Selecting tab 1 hides the location feature and swaps the selected and plain icons of the
        // two tabs. The user-visible hint moves with the selection.
        tabBar.getChildAt(1).performClick();
        TestSupport.waitFor(() -> main.getScreen().getFeature(0, 1).isVisible());
        assertTrue(main.getScreen().getFeature(0, 1) instanceof WHTMapFragment);
        assertFalse(main.getScreen().getFeature(0, 0).isVisible());
        assertEquals(R.drawable.radar_selected, icon(tabBar, 1));
        assertEquals(R.drawable.location, icon(tabBar, 0));
        assertTrue(main.getScreen().getFeature(0, 1).getUserVisibleHint());
        assertFalse(main.getScreen().getFeature(0, 0).getUserVisibleHint());

        // A feature's badge count shows on its tab.
        ((WHTTabInterface) ui).onBadgeCountChanged(main.getScreen().getFeature(0, 0), 3);
        // A count of 3 sent for the first feature shows as the text of the first tab's badge.
        TextView badge = tabBar.getChildAt(0).findViewById(R.id.tabBadgeCount);
        assertEquals("3", badge.getText().toString());
        assertTrue(badge.isShown());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rebuildReplacesTheTabsAndAnIconlessTabTakesNoBadge() {
        // The config's first group is edited in place so that its eighth item has no image, and
        // the old value is restored in finally because the AppConfig instance is shared with later
        // tests.
        List<Map<String, Object>> items = (List<Map<String, Object>>)
                ((Map<String, Object>) AppConfig.getInstance().getFeatureGroups().get(0)).get("items");
        Object image = items.get(7).put("image", "none");
        try {
            TestSupport.feedServer();
            WHTMainActivity main = TestSupport.mainScreen();
            TestSupport.waitFor(() -> main.getScreen() != null);
            WHTTabInterface ui = (WHTTabInterface) main.getSupportFragmentManager().findFragmentById(R.id.rootInterface);
            // Calling onMainScreenChanged again rebuilds the bar, which must still hold eight
            // tabs, with the first tab selected.
            ui.onMainScreenChanged(main.getScreen());
            ViewGroup tabBar = main.findViewById(R.id.tabBar);
            assertEquals(8, tabBar.getChildCount());
            assertEquals(R.drawable.location_selected, icon(tabBar, 0));

            // A badge count of 2 on the iconless eighth tab must not show.
            ui.onBadgeCountChanged(main.getScreen().getFeature(0, 7), 2);
            assertFalse(tabBar.getChildAt(7).findViewById(R.id.tabBadgeCount).isShown());
        } finally {
            items.get(7).put("image", image);
        }
    }

    @Test
    public void deviceFixSelectsItsPlaceAtTheStart() {
        FeedServer server = TestSupport.feedServer();
        // The geocoder names the device's position, and the forecast for the current location
        // gives its temperature.
        server.put("/geocoder/places.json", "{\"places\":[{\"name\":\"Fresno, CA\",\"latitude\":36.74,\"longitude\":-119.79}]}");
        server.put("/locations/current/forecast.json", "{\"current\":{\"temperature\":61}}");
        TestSupport.deviceAt(36.74, -119.79);
        WHTMainActivity main = TestSupport.mainScreen();
        ViewGroup tabBar = main.findViewById(R.id.tabBar);
        // Once the device fix is resolved, the first tab's title becomes the geocoded place name,
        // and the current conditions then show 61° from the forecast feed.
        TestSupport.waitFor(() -> "Fresno, CA".equals(title(tabBar, 0)));
        View now = TestSupport.fragment(main, CurrentConditionsFragment.class).getView();
        TestSupport.waitFor(() -> TestSupport.text(now, R.id.currentConditionTemp).equals("61°"));
    }

    private static String title(ViewGroup tabBar, int index) {
        return ((TextView) tabBar.getChildAt(index).findViewById(R.id.tabTitle)).getText().toString();
    }

    /**
     * Returns the resource id of the drawable the tab's image shows, so it can be compared with
     * R.drawable ids.
     */
    private static int icon(ViewGroup tabBar, int index) {
        return TestSupport.drawableOf(tabBar.getChildAt(index).findViewById(R.id.tabImage));
    }
}
