package com.valteno.android.whitelabel.fragments.location.tropical;

import static com.valteno.android.whitelabel.fragments.location.alert.AlertTests.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.go.abclocal.kfsn.android.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tropical alerts: the list row opens the tropical detail, which shows the custom alert. */
@RunWith(RobolectricTestRunner.class)
public class TropicalAlertTest {

    @Test
    public void rowOpensTropicalDetail() {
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
        waitFor(() -> text(screen, R.id.alertTitle).length() > 0);
        assertEquals("Tropical storm Ana nears the coast", text(screen, R.id.alertTitle));
        assertEquals(until(), text(screen, R.id.alertExpiry));
        assertEquals("Winds to 50 mph.\n\nhttp://example.com/ana.mp3", text(screen, R.id.alertBody));
        assertEquals("Fresno", detail.getSupportActionBar().getTitle().toString());
        buyOpensTheStoreAndBackReturns(detail);
    }
}
