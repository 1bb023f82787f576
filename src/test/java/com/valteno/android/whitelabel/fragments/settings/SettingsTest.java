/*
 * Drives the settings screen inside a Robolectric main activity and checks each change twice: on
 * the widgets and in what the stub feed server then holds, read back with Screens.serverGet.
 * Before each test a fresh server is taken and the device id test-device is stored; after each
 * test both purchase flags are cleared. Alert toggles and alert-type checks are tri-state: a tap
 * shows checked and indeterminate together, and the indeterminate mark clears once the outcome is
 * settled, so each assertion first waits for it to clear. The header, holding the toggles and
 * store preview, is adapter position 0 of the settings list.
 */
package com.valteno.android.whitelabel.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.gui.WDTTriStateCheckBox;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.store.WHTStoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import feedserver.FeedServer;
import testsupport.TestSupport;
import unnamed.ActivityResultListener;
import unnamed.AppSettings;
import unnamed.ChangeNotifier;
import unnamed.PrefsStore;
import unnamed.UnitPreferences;

/** Settings, opened as the location list footer opens it: its toggles and alert-type list, against the stub push server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Every server path the tests read or seed is built on this: an alert subscription lives at
     * DEVICE + "/alerts/HEAVY_RAIN.json", the lightning registration at DEVICE +
     * "/lightning.json", the alert-type registration at DEVICE + ".json".
     */
    private static final String DEVICE = "/push/devices/test-device";
    /**
     * Kept so a test can seed server content with put before the screen is opened and loads it.
     */
    private FeedServer server;

    @Before
    public void device() {
        server = TestSupport.feedServer();
        // The id matches the last segment of DEVICE and the device named in the alert-type
        // registration body below.
        PrefsStore.putString("test-device", "pushDeviceId");
    }

    @After
    public void restore() {
        // The tests that buy alerts or lightning set these flags to true; clearing both here keeps
        // one test's purchase out of the next.
        ActivityResultListener.setPurchased("weather.essentialspack.alerts", false);
        ActivityResultListener.setPurchased("weather.essentialspack.lightning", false);
    }

    /**
     * The header is the first adapter row, asked for with no view to reuse.
     */
    private static View header(WHTSettingsFragment settings) {
        ListView list = (ListView) settings.getView();
        return list.getAdapter().getView(0, null, list);
    }

    /** The row of the header whose label is the text. */
    private static View row(View header, String label) {
        // Scans only the header's direct children, and the first row whose itemLabel text equals
        // the label wins.
        for (int i = 0; i < ((ViewGroup) header).getChildCount(); i++) {
            View item = ((ViewGroup) header).getChildAt(i);
            TextView text = (TextView) item.findViewById(R.id.itemLabel);
            if (text != null && label.equals(text.getText().toString())) {
                return item;
            }
        }
        // A missing label fails the test with that label in the message, rather than a null
        // pointer later.
        throw new AssertionError("no row " + label);
    }

    private static WDTTriStateCheckBox toggle(View header, String label) {
        WDTTriStateCheckBox toggle = (WDTTriStateCheckBox) row(header, label).findViewById(R.id.itemToggle);
        // Until indeterminate clears, isChecked shows a provisional value, so callers only get a
        // settled toggle.
        TestSupport.waitFor(() -> !toggle.isIndeterminate());
        return toggle;
    }

    @Test
    public void alertToggleSubscribesAndUnsubscribes() {
        WHTMainActivity main = Screens.startMain();
        View header = header(Screens.openSettings(main));
        WDTTriStateCheckBox heavyRain = toggle(header, "Heavy Rain Alerts");
        assertFalse(heavyRain.isChecked());

        // The tap shows checked and indeterminate at once, before the subscription is confirmed.
        heavyRain.performClick();
        assertTrue(heavyRain.isChecked() && heavyRain.isIndeterminate());
        TestSupport.waitFor(() -> !heavyRain.isIndeterminate());
        // Once settled, the server holds the subscription body under the alert's own path.
        assertEquals("{\"alert\":\"HEAVY_RAIN\"}", Screens.serverGet(DEVICE + "/alerts/HEAVY_RAIN.json"));

        heavyRain.performClick();
        TestSupport.waitFor(() -> !heavyRain.isIndeterminate());
        // The second tap removes it; serverGet gives null for any response other than 200.
        assertNull(Screens.serverGet(DEVICE + "/alerts/HEAVY_RAIN.json"));
    }

    @Test
    public void subscribedAlertShowsChecked() {
        // Seeded before the activity starts, so the screen finds the subscription when it loads.
        server.put(DEVICE + "/alerts/TROPICAL_THREAT.json", "{\"alert\":\"TROPICAL_THREAT\"}");
        WHTMainActivity main = Screens.startMain();
        View header = header(Screens.openSettings(main));
        assertTrue(toggle(header, "Tropical Threat Alerts").isChecked());
        // No entry exists for Custom Alerts, so that toggle settles unchecked.
        assertFalse(toggle(header, "Custom Alerts").isChecked());
    }

    @Test
    public void lightningRegistrationNeedsAValidEmail() {
        // Set before the activity starts; restore clears it after the test.
        ActivityResultListener.setPurchased("weather.essentialspack.lightning", true);
        WHTMainActivity main = Screens.startMain();
        View header = header(Screens.openSettings(main));
        WDTTriStateCheckBox lightning = toggle(header, "Lightning Alerts");

        lightning.performClick();
        register(main, "not an address");
        // An invalid address is refused with a toast, the toggle falls back to unchecked and
        // settled, and nothing is stored.
        assertEquals("Invalid email address", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> !lightning.isChecked() && !lightning.isIndeterminate());
        assertNull(Screens.serverGet(DEVICE + "/lightning.json"));

        lightning.performClick();
        // A second attempt on the same toggle with a valid address goes through and leaves the
        // registration body on the server.
        register(main, "storm.watcher@example.com");
        TestSupport.waitFor(() -> !lightning.isIndeterminate());
        assertTrue(lightning.isChecked());
        assertEquals("{\"minZoom\":13,\"maxZoom\":30}", Screens.serverGet(DEVICE + "/lightning.json"));
    }

    @Test
    public void aRecreationWithTheLightningRegistrationOpenRebuildsTheScreen() {
        ActivityResultListener.setPurchased("weather.essentialspack.lightning", true);
        // An ActivityController, not startMain, so the same activity can be recreated; setup runs
        // it through to resumed and visible attaches its window.
        ActivityController<WHTMainActivity> controller =
                Robolectric.buildActivity(WHTMainActivity.class).setup().visible();
        toggle(header(Screens.openSettings(controller.get())), "Lightning Alerts").performClick();
        // Confirms the registration dialog is up before the recreation.
        Screens.fragment(controller.get(), LightningRegistrationDialog.class);
        controller.recreate();
        // After recreate, get returns the new activity instance, which the rest of the test uses.
        WHTMainActivity main = controller.get();
        toggle(header(Screens.openSettings(main)), "Lightning Alerts").performClick();
        register(main, "storm.watcher@example.com");
        // Only the server write is awaited here; the test passes once the registration made on the
        // rebuilt screen lands.
        TestSupport.waitFor(() -> Screens.serverGet(DEVICE + "/lightning.json") != null);
    }

    private static void register(WHTMainActivity main, String email) {
        // Called right after a tap on the lightning toggle, which must have put the registration
        // dialog on screen.
        LightningRegistrationDialog dialog = Screens.fragment(main, LightningRegistrationDialog.class);
        ((EditText) dialog.getView().findViewById(R.id.email)).setText(email);
        dialog.getView().findViewById(R.id.buttonRegister).performClick();
        // Waits until the dialog is removed, so the caller sees the state after it closes.
        TestSupport.waitFor(() -> !dialog.isAdded());
    }

    @Test
    public void metricUnitsToggleAndUnpaidBackgroundTrackingOpensStore() {
        WHTMainActivity main = Screens.startMain();
        View header = header(Screens.openSettings(main));
        // Read first so the test holds whichever unit is current: false before the tap must become
        // true, and true must become false.
        boolean metric = UnitPreferences.isMetric();
        row(header, "Use Metric Units").performClick();
        assertEquals(!metric, UnitPreferences.isMetric());

        // Background tracking is not bought in this test, so the tap opens the store activity and
        // leaves the setting off.
        header.findViewById(R.id.bgTrackingItem).performClick();
        assertEquals(WHTStoreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppSettings.isBackgroundTracking());
    }

    @Test
    public void reopenedSettingsKeepOneStateObserver() {
        WHTMainActivity main = Screens.startMain();
        // Counted after startMain, so observers the main screen registers are not counted as the
        // settings screen's.
        int observers = ChangeNotifier.getInstance().countObservers();
        Screens.openSettings(main);
        main.onBackPressed();
        Screens.openSettings(main);
        // Two openings with a back press between must add exactly one observer; with three before,
        // four are expected, and a leftover from the first opening would give five.
        assertEquals(observers + 1, ChangeNotifier.getInstance().countObservers());
    }

    @Test
    public void alertTypeListIsCheckedFromRegistrationAndSendsTheWholeList() {
        ActivityResultListener.setPurchased("weather.essentialspack.alerts", true);
        // Seeds a registration with two types before the screen starts, so the list's checks come
        // from it.
        server.put(DEVICE + ".json", "{\"device\":\"test-device\",\"types\":[\"SVR\",\"TOA\"]}");
        WHTMainActivity main = Screens.startMain();
        ListView list = (ListView) Screens.openSettings(main).getView();
        // The list stays disabled until it is ready, so rows are only read after it is enabled.
        TestSupport.waitFor(list::isEnabled);

        // Position 1 is the first section heading after the header; each text in the row is
        // expected to end with a newline.
        String warnings = Screens.texts(list.getAdapter().getView(1, null, list));
        assertEquals("Warnings\n", warnings);
        int tornado = Screens.rowOf(list, "Tornado Warning");
        int severe = Screens.rowOf(list, "Severe Thunderstorm Warning");
        // The Custom Weather Alert row must come after the header's Custom Alerts toggle.
        assertTrue(Screens.rowOf(list, "Custom Weather Alert") > Screens.rowOf(list, "Custom Alerts"));
        assertFalse(check(list, tornado).isChecked());
        assertTrue(check(list, severe).isChecked());

        View row = list.getAdapter().getView(tornado, null, list);
        WDTTriStateCheckBox tapped = (WDTTriStateCheckBox) row.findViewById(R.id.alertCheck);
        // The tap goes to the row, not the check box, and the row's check turns indeterminate
        // until the change is settled.
        row.performClick();
        assertTrue(tapped.isIndeterminate());
        TestSupport.waitFor(() -> !tapped.isIndeterminate());
        assertTrue(tapped.isChecked());
        // A fresh view for the same position must also show checked, so the state is in the
        // adapter and not only in the tapped view.
        assertTrue(check(list, tornado).isChecked());
        // The server holds the whole list, the two seeded types plus the new one at the end, not
        // only the type that was added.
        assertEquals("{\"device\":\"test-device\",\"types\":[\"SVR\",\"TOA\",\"TOR\"]}", Screens.serverGet(DEVICE + ".json"));
    }

    @Test
    public void storePreviewOffersWhatIsNotBought() {
        // With lightning bought, the preview counts only what is still for sale.
        ActivityResultListener.setPurchased("weather.essentialspack.lightning", true);
        WHTMainActivity main = Screens.startMain();
        View preview = header(Screens.openSettings(main)).findViewById(R.id.storePreview);
        assertEquals("More Severe Weather Notifications\n"
                + "Get push notifications for 13 more severe weather alert types (saved locations + current location).\n"
                + "STORE\n", Screens.texts(preview));
    }

    private static WDTTriStateCheckBox check(ListView list, int position) {
        // Builds a fresh row each call, so the check reflects the adapter's current state rather
        // than a view built earlier.
        return (WDTTriStateCheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.alertCheck);
    }
}
