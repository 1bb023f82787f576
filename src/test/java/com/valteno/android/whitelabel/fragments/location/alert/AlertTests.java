package com.valteno.android.whitelabel.fragments.location.alert;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.WHTMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import testsupport.TestSupport;

/** What the alert tests share: the main screen hosting a list, rows, texts and the map. */
public final class AlertTests {

    /** Expiry used by the test alerts (epoch seconds). */
    public static final long EXPIRES = 1781000000L;

    private AlertTests() {
    }

    /** The location whose feeds are under /locations/fresno/. */
    public static WDTLocation fresno() {
        return new WDTLocation("Fresno", new LatLng(36.74, -119.79));
    }

    /** "until <expiry>" as the rows and detail screens show it. */
    public static String until() {
        return "until " + new SimpleDateFormat("M/d/yy h:mm a").format(new Date(EXPIRES * 1000L));
    }

    /** Starts the main screen and adds the fragment to a list container on it, as the location screen does. */
    public static WHTMainActivity host(Fragment fragment) {
        WHTMainActivity main = Robolectric.buildActivity(WHTMainActivity.class).setup().visible().get();
        LinearLayout content = new LinearLayout(main);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout box = new LinearLayout(main);
        box.setId(View.generateViewId());
        content.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(content);
        main.getSupportFragmentManager().beginTransaction().add(box.getId(), fragment).commitNow();
        return main;
    }

    /** Waits for the list to show n rows and returns row i as laid out. */
    public static View row(final ListView list, final int n, int i) {
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
        return list.getAdapter().getView(i, null, list);
    }

    /** The next activity the app started. */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** All texts shown under the view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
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
        TestSupport.waitFor(() -> map[0] != null);
        return map[0];
    }

    /** Starts the activity of the intent, shown. */
    public static <T extends FragmentActivity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }
}
