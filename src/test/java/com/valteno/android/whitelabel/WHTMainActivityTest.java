/*
 * Drives the main activity under Robolectric through its own behaviours rather than its pages. It
 * covers alert intents and broadcasts that open a popup and select a location, the rule for
 * quitting with the back button, the rebuild after a stop and restart, an activity result with no
 * data, and the preferences written on a first run or an upgrade. Most tests go through start,
 * which readies the feed server and opens the activity with a chosen intent. Time is advanced with
 * idle so that delayed work runs before the assertions.
 */
package com.valteno.android.whitelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.TestSupport.idle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.common.push.WDTPushAlertBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.TestSupport;
import unnamed.AppConfig;
import unnamed.PrefsStore;

/**
 * The main screen's own jobs: push alerts, back at the root, and the first run / upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class WHTMainActivityTest {

    /**
     * Readies the feed server first and then opens the activity with the given launch intent;
     * tests pass an empty Intent for a plain launch.
     */
    private static WHTMainActivity start(Intent intent) {
        TestSupport.feedServer();
        return TestSupport.open(WHTMainActivity.class, intent);
    }

    @Test
    public void alertInLaunchIntentShowsPopupThenSelectsLocation() {
        WDTLocation fresno = TestSupport.fresno();
        // The alert names its location by id, so Fresno is registered before launch; the result
        // passed to the add callback is ignored.
        WDTLocationManager.getInstance().addLocation(fresno, ok -> { });
        Intent intent = new Intent().putExtra("alertType", "WWA").putExtra("locationId", "fresno")
                .putExtra("alertId", "a1");
        WHTMainActivity main = start(intent);

        View popup = main.findViewById(R.id.infoPopupOuterView);
        // Right after launch the popup already shows the loading message with the location's name,
        // before any time has been advanced.
        assertEquals("Loading alert for Fresno ...",
                ((TextView) main.findViewById(R.id.infoPopupTextView)).getText().toString());
        assertTrue(popup.isShown());
        // Advancing 3100 ms lets the delayed alert handling run; only then has the popup text
        // changed and Fresno become the selected location.
        idle(3100);
        assertFalse(TestSupport.text(popup, R.id.infoPopupTextView).startsWith("Loading"));
        assertEquals("fresno", WDTLocationManager.getInstance().getSelectedLocation().getId());
    }

    @Test
    public void liveAlertWithNeitherLocationNorMediaIsIgnored() {
        WHTMainActivity main = start(new Intent());
        // A live alert arrives by broadcast after launch; its location id matches no registered
        // location and it carries no alert id.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WDTPushAlertBroadcastReceiver.ACTION)
                .putExtra("alertType", "WWA").putExtra("locationId", "nowhere"));
        // A short idle lets the broadcast be delivered; the popup must stay hidden rather than
        // show a loading message.
        idle(100);
        assertFalse(main.findViewById(R.id.infoPopupOuterView).isShown());
        // Even after the full delay nothing is selected and the screen keeps running.
        idle(3100);
        assertNull(WDTLocationManager.getInstance().getSelectedLocation());
        assertFalse(main.isFinishing());
    }

    @Test
    public void liveAlertNotFoundLeavesAClosablePopup() {
        WDTLocationManager.getInstance().addLocation(TestSupport.fresno(), ok -> { });
        WHTMainActivity main = start(new Intent());
        // The location's alert feed holds only alert a1, so the broadcast's alert id gone cannot
        // be matched.
        TestSupport.feedServer().put("/locations/fresno/alerts.json", "{\"alerts\":[{\"id\":\"a1\",\"title\":\"Flood Warning\"}]}");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WDTPushAlertBroadcastReceiver.ACTION)
                .putExtra("alertType", "WWA").putExtra("locationId", "fresno").putExtra("alertId", "gone"));
        idle(3100);
        View popup = main.findViewById(R.id.infoPopupOuterView);
        // The wait ends once the close hint has been appended, which marks the popup's final text.
        TestSupport.waitFor(() -> TestSupport.text(popup, R.id.infoPopupTextView).endsWith("(Touch to close popup)"));
        assertTrue(TestSupport.text(popup, R.id.infoPopupTextView).startsWith("Alert not found"));
        // A single down event at the origin is enough to dismiss the popup.
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(popup.isShown());
    }

    @Test
    public void backTwiceWithinASecondQuits() {
        WHTMainActivity main = start(new Intent());
        // Puts a screen on the back stack so the first back press has something to pop.
        main.showSupportScreen();
        idle(500);
        main.onBackPressed();
        idle(500);
        // The first press pops that screen and shows no quit hint.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(ShadowToast.getTextOfLatestToast());

        // With nothing left to pop, a press at the root only shows the hint.
        main.onBackPressed();
        assertEquals("Double tap on the back button to quit.", ShadowToast.getTextOfLatestToast());
        // Trace: the hint appears at 0 ms. The press at 1100 ms is too late to quit and counts as
        // a new first press. The press 500 ms after it falls inside the window and finishes the
        // activity.
        idle(1100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        idle(500);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backFromTheBackgroundRebuildsTheInterface() {
        TestSupport.feedServer();
        ActivityController<WHTMainActivity> controller =
                Robolectric.buildActivity(WHTMainActivity.class).setup().visible();
        // The observer count is taken while the first interface is attached; comparing it after
        // the restart shows that the rebuild did not add to it.
        int observers = AppConfig.getInstance().countObservers();
        // Saving state after the stop is the point where the activity drops its interface while in
        // the background.
        controller.pause().stop().saveInstanceState(new Bundle());
        assertNull(controller.get().getScreen());
        // Coming back rebuilds the interface, and its tab bar is filled again with 8 items.
        controller.restart().start().resume();
        assertEquals(8, ((ViewGroup) controller.get().findViewById(R.id.tabBar)).getChildCount());
        // The detached interface no longer observes the config.
        assertEquals(observers, AppConfig.getInstance().countObservers());
    }

    @Test
    public void galleryResultWithoutDataIsIgnored() {
        WHTMainActivity main = start(new Intent());
        // Request code 7000 with an OK result and null data must neither throw nor close the
        // screen.
        main.onActivityResult(7000, Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());
    }

    @Test
    public void firstRunWritesDefaults() {
        // A launch with no earlier version written by this test stores the current version and the
        // default map centre.
        start(new Intent());
        assertEquals("1.0", PrefsStore.getString("lastVersion"));
        assertEquals(35.3331, PrefsStore.getDouble("mapCenterLatv2"), 1e-9);
        assertEquals("", PrefsStore.getString("savedLocations"));
    }

    @Test
    public void upgradeMigratesOldMapSettings() {
        // Stores an older version together with the old-style map keys. Values come before keys in
        // these put calls, and save persists them before the activity is opened.
        PrefsStore.putString("0.9", "lastVersion");
        PrefsStore.putInt(36737800, "mapCenterLat");
        PrefsStore.putInt(-119787100, "mapCenterLon");
        PrefsStore.putInt(8, "mapZoom");
        PrefsStore.save();
        start(new Intent());
        assertEquals("1.0", PrefsStore.getString("lastVersion"));
        // The old integers are divided by one million: 36737800 gives 36.7378 and -119787100 gives
        // -119.7871, stored as doubles under the v2 keys.
        assertEquals(36.7378, PrefsStore.getDouble("mapCenterLatv2"), 1e-9);
        assertEquals(-119.7871, PrefsStore.getDouble("mapCenterLonv2"), 1e-9);
        // The integer zoom 8 becomes exactly the float 8.0.
        assertEquals(8.0f, PrefsStore.getFloat("mapZoomv2"), 0f);
        // The old key has been removed, so reading it falls back to the default 0.
        assertEquals(0, PrefsStore.getInt("mapCenterLat", 0));
    }
}
