package com.valteno.android.whitelabel.interfaces.sidebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.map.WHTMapFragment;
import com.valteno.android.whitelabel.fragments.support.WHTSupportFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import testsupport.TestSupport;
import unnamed.AppConfig;
import unnamed.MediaFragment;

/**
 * The same app with the config's interface type set to Sidebar, its first group holding the
 * location feature and a second group the other features.
 */
@RunWith(RobolectricTestRunner.class)
public class WHTSidebarInterfaceTest {

    @After
    public void rereadConfig() throws Exception {
        Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void drawerListsGroupsAndShowsTheTappedRow() throws Exception {
        TestSupport.useInterface("Sidebar");
        List<Object> groups = AppConfig.getInstance().getFeatureGroups();
        List<Object> items = (List<Object>) ((Map<String, Object>) groups.get(0)).get("items");
        Map<String, Object> more = new LinkedHashMap<>();
        more.put("name", "Features");
        more.put("items", new ArrayList<>(items.subList(1, items.size())));
        items.subList(1, items.size()).clear();
        groups.add(more);

        TestSupport.feedServer();
        WDTLocationManager.getInstance().addLocation(TestSupport.fresno(), ok -> { });
        WHTMainActivity main = TestSupport.mainScreen();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The list takes the id android.R.id.list, so it is found as the drawer's child.
        WHTSidebarListView list = (WHTSidebarListView) drawer.getChildAt(1);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView text = row.findViewById(adapter.isEnabled(i) ? R.id.label : R.id.headerTitle);
            rows.add(text.getText().toString());
        }
        assertEquals("Weather", rows.get(0));
        assertEquals("Fresno", rows.get(1));
        assertEquals("Manage Locations", rows.get(2));
        assertTrue(rows.toString(), rows.contains("Features"));
        assertTrue(rows.toString(), rows.contains("Radar"));
        assertEquals("Support", rows.get(rows.size() - 1));
        // The first feature shows at the start.
        assertTrue(((MediaFragment) list.getContent()).isVisible());

        drawer.openDrawer(Gravity.START, false);
        int radar = rows.indexOf("Radar");
        View radarRow = adapter.getView(radar, null, list);
        radarRow.performClick();
        TestSupport.waitFor(() -> list.getContent() instanceof WHTMapFragment && list.getContent().isVisible());
        // The drawer slides shut: its frames are drawn as the clock moves.
        for (int frame = 0; frame < 20; frame++) {
            TestSupport.idle(50);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        adapter.getView(rows.size() - 1, null, list).performClick();
        TestSupport.waitFor(() -> list.getContent() instanceof WHTSupportFragment && list.getContent().isVisible());
        Fragment map = main.getScreen().getFeature(1, 0);
        assertFalse(map.isVisible());
    }
}
