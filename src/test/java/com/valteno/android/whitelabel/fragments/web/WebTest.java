/*
 * Covers the web feature reached from its tab and the simple web screen opened with a title and a
 * page address. Each test checks the loaded address, taps toolbar buttons and counts the calls the
 * WebView shadow records, then goes through the share dialog. The share helper taps Share, checks
 * the dialog's message against the page address and presses one button. The negative button starts
 * a view intent, and the positive one copies the address to the clipboard.
 */
package com.valteno.android.whitelabel.fragments.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.whitelabel.WHTMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.TestSupport;

/** The web feature (its tab) and the simple web screen: the page, the toolbar, share. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * This is the address the web pages are expected to load, on the local feed server's port.
     */
    private static final String PAGE = "http://localhost:" + TestSupport.FEED_PORT + "/web/index.html";

    @Test
    public void webFeatureLoadsNavigatesAndShares() {
        TestSupport.feedServer();
        WHTMainActivity main = TestSupport.startMain();
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tabBar);
        // Clicks every tab whose texts include Web, because the loop does not stop at the first
        // match.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (TestSupport.texts(tabs.getChildAt(i)).contains("Web")) {
                tabs.getChildAt(i).performClick();
            }
        }
        View page = TestSupport.fragment(main, WHTWebFragment.class).getView();
        WebView web = (WebView) page.findViewById(R.id.webView);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        // Two history entries give back and forward a page to move between before the toolbar
        // buttons are tapped.
        shadowOf(web).pushEntryToHistory(PAGE);
        shadowOf(web).pushEntryToHistory(PAGE + "#more");
        page.findViewById(R.id.toolbarBackButton).performClick();
        page.findViewById(R.id.toolbarNextButton).performClick();
        page.findViewById(R.id.toolbarStopButton).performClick();
        page.findViewById(R.id.toolbarRefreshButton).performClick();
        // Stop is tapped but not counted, while back, forward and reload must each have run
        // exactly once.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        share(page, DialogInterface.BUTTON_NEGATIVE);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser intent carries the address the WebView reports, not the one first loaded.
        assertEquals(web.getUrl(), browser.getDataString());
        share(page, DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(web.getUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void simpleWebScreenLoadsThePageItIsGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WHTWebActivity.class)
                .putExtra("title", "Storm Blog").putExtra("url", PAGE);
        WHTWebActivity screen = Robolectric.buildActivity(WHTWebActivity.class, intent).setup().get();
        View page = TestSupport.fragment(screen, WHTSimpleWebFragment.class).getView();
        assertEquals("Storm Blog", ((TextView) page.findViewById(R.id.headerTextView)).getText().toString());
        WebView web = (WebView) page.findViewById(R.id.webView);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        page.findViewById(R.id.toolbarRefreshButton).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // On the simple screen, the copied address must equal the given page exactly.
        share(page, DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(PAGE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Taps Share, checks the dialog shows the page's address, and taps one of its buttons. */
    private static void share(View page, int button) {
        page.findViewById(R.id.toolbarShareButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView web = (WebView) page.findViewById(R.id.webView);
        assertEquals(web.getUrl(), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        TestSupport.waitFor(() -> true);
    }
}
