/*
 * Opens the support screen the way the main screen does and checks what each part does. These
 * parts are the version text, the terms and acknowledgements screens, the send-log button with and
 * without a logged crash, and the contact rows that start mail or view intents. Each test starts
 * its own feed server and main screen first. Screens the support fragment asks for are captured as
 * started intents and then built from those intents by hand.
 */
package com.valteno.android.whitelabel.fragments.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.whitelabel.WHTMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import testsupport.TestSupport;
import unnamed.AppConfig;

/** Support, opened as the location list footer opens it: version, terms, acknowledgements, send log, contacts. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    /**
     * Shows the support screen through the main screen's own method and returns the fragment it
     * placed.
     */
    private static WHTSupportFragment openSupport(WHTMainActivity main) {
        main.showSupportScreen();
        return TestSupport.fragment(main, WHTSupportFragment.class);
    }

    /** Taps a button of the support screen and starts the screen it asks for. */
    private static Activity follow(WHTMainActivity main, WHTSupportFragment support, int button, Class<? extends Activity> screen) {
        support.getView().findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The activity is built from the captured intent, so it receives whatever extras the
        // support screen put in.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void versionTermsAndAcknowledgements() {
        TestSupport.feedServer();
        WHTMainActivity main = TestSupport.startMain();
        WHTSupportFragment support = openSupport(main);
        assertEquals("Weather 1.0 (1)", ((TextView) support.getView().findViewById(R.id.versionInfo)).getText().toString());

        Activity terms = follow(main, support, R.id.termsOfUse, WHTSupportTermsOfUseActivity.class);
        TextView text = (TextView) terms.findViewById(R.id.termsOfUseText);
        // The licence text is not there when setup returns, so the test waits for it instead of
        // reading it at once.
        TestSupport.waitFor(() -> text.getText().toString().startsWith("END-USER LICENCE AGREEMENT"));

        Activity thanks = follow(main, support, R.id.acknowledgements, WHTSupportAcknowledgementsActivity.class);
        assertEquals("file:///android_asset/html/wdt_acknowledgements.html",
                shadowOf((WebView) thanks.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void sendLogWithNothingLoggedSaysSo() {
        TestSupport.feedServer();
        WHTMainActivity main = TestSupport.startMain();
        openSupport(main).getView().findViewById(R.id.buttonSendLog).performClick();
        // With nothing logged, the button shows a toast instead of starting mail, and the toast
        // may appear later, hence the wait.
        TestSupport.waitFor(() -> "No crash information recently logged.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void contactRowsOpenMailAndPages() {
        TestSupport.feedServer();
        WHTMainActivity main = TestSupport.startMain();
        ListView contacts = (ListView) openSupport(main).getView().findViewById(android.R.id.list);
        // The support config gives five contact rows.
        assertEquals(5, contacts.getAdapter().getCount());

        tap(contacts, "Email");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Please include the following diagnostic information:"));

        tap(contacts, "YouTube");
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("http://m.youtube.com/user/"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sendLogWithoutContactOpensMailWithNoRecipient() throws Exception {
        TestSupport.feedServer();
        WHTMainActivity main = TestSupport.startMain();
        WHTSupportFragment support = openSupport(main);
        // AppConfig keeps its values in a private map, so the contact entry is taken out through
        // reflection to make the config lack a contact.
        Field values = AppConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        Map<String, Object> config = (Map<String, Object>) values.get(AppConfig.getInstance());
        Object contact = config.remove("contact");
        try {
            // What the send-log button hands on when the device log holds a crash.
            Method sendLog = WHTSupportFragment.class.getDeclaredMethod("sendLog", StringBuilder.class);
            sendLog.setAccessible(true);
            // sendLog is private, so it is called by reflection with a log holding a single crash
            // line.
            sendLog.invoke(support, new StringBuilder("FATAL EXCEPTION: main\n"));
        } finally {
            // The contact is put back in finally because the AppConfig instance is shared, and
            // later tests expect to find it.
            config.put("contact", contact);
        }
        // The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does. With no
        // contact, the mail has an empty recipient list, and the log ends its text.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(0, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("FATAL EXCEPTION: main\n"));
    }

    /**
     * Finds the row by its label and clicks it as a list tap would, building a fresh row view for
     * that position and passing the position as the id as well.
     */
    private static void tap(ListView list, String label) {
        int position = TestSupport.rowOf(list, label);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
