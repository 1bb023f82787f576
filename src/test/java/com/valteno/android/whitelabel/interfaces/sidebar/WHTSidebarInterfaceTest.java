/*
 * Runs the same app with its interface type switched to Sidebar and checks the drawer list and
 * what its taps show. The first test reads every row and taps Radar, which shows the map and lets
 * the drawer slide shut. It then taps Support and, after the list is given its interface again,
 * taps Radar once more to bring back the same map. The second test sends a media push and checks
 * the media alert screen and its row's badge. Each test switches the interface itself, and the
 * config cached by AppConfig is cleared after every test.
 */
package com.valteno.android.whitelabel.interfaces.sidebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.common.push.WDTPushAlertBroadcastReceiver;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.map.WHTMapFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.MediaAlertFragment;
import com.valteno.android.whitelabel.fragments.support.WHTSupportFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import testsupport.TestSupport;
import unnamed.AppConfig;
import unnamed.MediaFragment;

/**
 * The same app with the config's interface type set to Sidebar (nothing else changed): the first
 * group gives the locations, the second group the other features.
 */
@RunWith(RobolectricTestRunner.class)
public class WHTSidebarInterfaceTest {

    /**
     * useInterface changes the config's interface type, so the cached AppConfig instance is
     * cleared after each test to make the next one read the config afresh.
     */
    @After
    public void rereadConfig() throws Exception {
        Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void drawerListsGroupsAndShowsTheTappedRow() throws Exception {
        TestSupport.useInterface("Sidebar");
        TestSupport.feedServer();
        WDTLocationManager.getInstance().addLocation(TestSupport.fresno(), ok -> { });
        WHTMainActivity main = TestSupport.mainScreen();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        WHTSidebarListView list = drawerList(main);

        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Enabled rows are items read from their label, and disabled rows are group headers
            // read from their header title.
            TextView text = row.findViewById(adapter.isEnabled(i) ? R.id.label : R.id.headerTitle);
            rows.add(text.getText().toString());
        }
        // The expected order is the first group's header, the added location and Manage Locations,
        // then the second group under Features, with Support as the last row.
        assertEquals("Weather", rows.get(0));
        assertEquals("Fresno", rows.get(1));
        assertEquals("Manage Locations", rows.get(2));
        assertTrue(rows.toString(), rows.contains("Features"));
        assertTrue(rows.toString(), rows.contains("Radar"));
        assertEquals("Support", rows.get(rows.size() - 1));
        // The first feature shows at the start.
        assertTrue(((MediaFragment) list.getContent()).isVisible());

        // The drawer is opened without animation, so the close after the tap is the only movement
        // the frames below have to drive.
        drawer.openDrawer(Gravity.START, false);
        int radar = rows.indexOf("Radar");
        View radarRow = adapter.getView(radar, null, list);
        radarRow.performClick();
        TestSupport.waitFor(() -> list.getContent() instanceof WHTMapFragment && list.getContent().isVisible());
        // The drawer slides shut: its frames are drawn as the clock moves.
        for (int frame = 0; frame < 20; frame++) {
            // Twenty steps of 50 give the closing drawer one second of clock.
            TestSupport.idle(50);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        adapter.getView(rows.size() - 1, null, list).performClick();
        TestSupport.waitFor(() -> list.getContent() instanceof WHTSupportFragment && list.getContent().isVisible());
        // The map is the first feature of the second group, and once Support is shown it must be
        // hidden.
        Fragment map = main.getScreen().getFeature(1, 0);
        assertFalse(map.isVisible());

        // Given its interface again, the list has no selection and takes the next tap.
        list.setInterface((WHTSidebarInterface) main.getSupportFragmentManager().findFragmentById(R.id.rootInterface));
        adapter.getView(radar, null, list).performClick();
        // The second tap on Radar must show the same map fragment instance as before, not a new
        // one.
        TestSupport.waitFor(() -> list.getContent() == map && map.isVisible());
    }

    @Test
    public void mediaPushShowsTheMediaAlertsAndTheirRowTheBadge() throws Exception {
        TestSupport.useInterface("Sidebar");
        // One media alert with id 7 is served, matching the mediaId the push below carries.
        TestSupport.feedServer().put("/media/alerts.json", "[{\"id\":7,\"subject\":\"Flood watch\"}]");
        WHTMainActivity main = TestSupport.mainScreen();
        WHTSidebarListView list = drawerList(main);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WDTPushAlertBroadcastReceiver.ACTION)
                .putExtra("alertType", "MEDIA").putExtra("mediaId", "7").putExtra("message", "Flood watch"));
        // Idle time lets the pushed alert be handled before the media alert screen is looked up.
        TestSupport.idle(3100);
        View alerts = TestSupport.fragment(main, MediaAlertFragment.class).getView();
        TestSupport.waitFor(() -> TestSupport.texts(alerts).contains("Flood watch"));
        View row = list.getAdapter().getView(TestSupport.rowOf(list, "Media Alerts"), null, list);
        // Once the push has been handled, the Media Alerts row shows its badge.
        assertEquals(View.VISIBLE, row.findViewById(R.id.alertBadge).getVisibility());
    }

    /** The drawer's list, once it has rows; it takes the id android.R.id.list, so it is found as the drawer's child. */
    private static WHTSidebarListView drawerList(WHTMainActivity main) {
        WHTSidebarListView list = (WHTSidebarListView) ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getChildAt(1);
        // Rows are added after the screen starts, so the list is returned only once its adapter
        // has at least one row.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }
}
