package com.valteno.android.whitelabel.fragments.location.alert;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.valteno.android.whitelabel.WHTMainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import testsupport.TestSupport;

/** What the alert tests share: the main screen hosting a list, rows, texts and the map. */
public final class AlertTests extends TestSupport {

    /** Expiry used by the test alerts (epoch seconds). */
    public static final long EXPIRES = 1781000000L;

    private AlertTests() {
    }

    /** "until <expiry>" as the rows and detail screens show it. */
    public static String until() {
        return "until " + new SimpleDateFormat("M/d/yy h:mm a").format(new Date(EXPIRES * 1000L));
    }

    /** Starts the main screen and adds the fragment to a list container on it, as the location screen does. */
    public static WHTMainActivity host(Fragment fragment) {
        WHTMainActivity main = mainScreen();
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
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
        return list.getAdapter().getView(i, null, list);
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
