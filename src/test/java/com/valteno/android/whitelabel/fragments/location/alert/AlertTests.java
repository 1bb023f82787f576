package com.valteno.android.whitelabel.fragments.location.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;
import com.valteno.android.whitelabel.store.StorePageFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import testsupport.TestSupport;
import unnamed.AppConfig2;

/** What the alert tests share: the main screen hosting a list, rows, texts and the map. */
public final class AlertTests extends TestSupport {

    /** Expiry used by the test alerts (epoch seconds). */
    public static final long EXPIRES = 1781000000L;

    private static ActivityController<WHTMainActivity> hosting;

    private AlertTests() {
    }

    /** "until <expiry>" as the rows and detail screens show it. */
    public static String until() {
        return "until " + new SimpleDateFormat("M/d/yy h:mm a").format(new Date(EXPIRES * 1000L));
    }

    /** Starts the main screen and adds the fragment to a list container on it, as the location screen does. */
    public static WHTMainActivity host(Fragment fragment) {
        hosting = Robolectric.buildActivity(WHTMainActivity.class).setup().visible();
        WHTMainActivity main = hosting.get();
        LinearLayout content = new LinearLayout(main);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout box = new LinearLayout(main);
        box.setId(View.generateViewId());
        content.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(content);
        main.getSupportFragmentManager().beginTransaction().add(box.getId(), fragment).commitNow();
        return main;
    }

    /** Pauses and resumes the main screen that host started last. */
    public static void pauseAndResume() {
        hosting.pause().resume();
    }

    /** How many fragments of that class the activity holds. */
    public static int count(FragmentActivity activity, Class<?> type) {
        int n = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            n += type.isInstance(f) ? 1 : 0;
        }
        return n;
    }

    /** Taps row 0 as bound into the view that row 1 was made in, as a scrolled list recycles it. */
    public static void tapRecycledRow(ListFragment list) {
        ListView rows = list.getListView();
        list.getListAdapter().getView(0, list.getListAdapter().getView(1, null, rows), rows).performClick();
    }

    /** Waits for the list to show n rows and returns row i as laid out. */
    public static View row(final ListView list, final int n, int i) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Taps the buy button of the alert detail (of Fresno): the store's pages show under a "Store"
     * bar with Restore, a buy stays unpaid, and Back shows the alert and its title again.
     */
    public static void buyOpensTheStoreAndBackReturns(AppCompatActivity detail) {
        View alert = detail.findViewById(R.id.storePreview);
        alert.findViewById(R.id.buyButton).performClick();
        StorePageFragment page = fragment(detail, StorePageFragment.class);
        WHTHeaderBar bar = ((WHTHeaderBar.HeaderBarHost) detail).getHeaderBar();
        assertEquals("Store", bar.getTitle().toString());
        assertTrue(texts(bar).contains("Restore"));
        page.getView().findViewById(R.id.productBuyButton).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(AppConfig2.getInstance().isPremium());

        detail.onBackPressed();
        waitFor(() -> alert.isShown());
        assertEquals("Fresno", bar.getTitle().toString());
        assertFalse(texts(bar).contains("Restore"));
    }

    /** The map of the map view, once ready. */
    public static GoogleMap map(MapView view) {
        final GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        waitFor(() -> map[0] != null);
        return map[0];
    }
}
