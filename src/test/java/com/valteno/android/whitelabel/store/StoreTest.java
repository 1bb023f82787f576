/*
 * Drives the store screen through Robolectric the way a user reaches it. openStore starts the main
 * screen against the feed server and taps the buy button inside the store preview of the first
 * settings row. It checks that the started intent names WHTStoreActivity, then builds that
 * activity from the same intent and waits until a StorePageFragment has a view. page takes a
 * product page's view from the pager's FragmentPagerAdapter by position, and restoreButton finds
 * the Restore button by its label anywhere in the window. The @After step clears the lightning
 * purchase that the restore test sets, so other tests start without it.
 */
package com.valteno.android.whitelabel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.settings.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.TestSupport;
import unnamed.ActivityResultListener;
import unnamed.AppConfig2;

/** The store, opened from the settings' store preview: a page per product, buying (unpaid), restore, the dots. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @After
    public void restore() {
        ActivityResultListener.setPurchased("weather.essentialspack.lightning", false);
    }

    private static WHTStoreActivity openStore() {
        TestSupport.feedServer();
        WHTMainActivity main = TestSupport.startMain();
        ListView settings = (ListView) Screens.openSettings(main).getView();
        // The first row is built straight from the adapter, so the store preview must sit in row 0
        // of the settings list for this lookup to find it.
        View preview = settings.getAdapter().getView(0, null, settings).findViewById(R.id.storePreview);
        preview.findViewById(R.id.buyButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Only the class name is checked here; the same intent, extras included, is then used to
        // build the store activity.
        assertEquals(WHTStoreActivity.class.getName(), intent.getComponent().getClassName());
        WHTStoreActivity store = Robolectric.buildActivity(WHTStoreActivity.class, intent).setup().visible().get();
        // Runs the main looper until a StorePageFragment is added, not hidden and has its view, so
        // the pages are laid out before any test reads them.
        TestSupport.fragment(store, StorePageFragment.class);
        return store;
    }

    private static View page(WHTStoreActivity store, int position) {
        ViewPager pager = (ViewPager) store.findViewById(R.id.pager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    @Test
    public void pagesAndDotsAndBuyAnswersUnpaid() {
        WHTStoreActivity store = openStore();
        ViewPager pager = (ViewPager) store.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager bar holds one dot per page, so its child count must match the two pages.
        assertEquals(2, ((LinearLayout) store.findViewById(R.id.pagerBar)).getChildCount());
        View alerts = page(store, 0);
        assertEquals("Severe Weather Alerts", ((TextView) alerts.findViewById(R.id.productTitle)).getText().toString());
        Button buy = (Button) alerts.findViewById(R.id.productBuyButton);
        assertEquals("Buy Alerts", buy.getText().toString());

        buy.performClick();
        // The purchase answer is not on screen at once, so the looper is polled, for up to ten
        // seconds, until some toast has been shown.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The purchase could not be completed: weather.essentialspack.alerts is not purchased.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppConfig2.getInstance().isPurchased(AppConfig2.Feature.ALL_ALERTS));
        // A failed buy leaves the label unchanged and does not mark ALL_ALERTS as purchased.
        assertEquals("Buy Alerts", buy.getText().toString());

        ((LinearLayout) store.findViewById(R.id.pagerBar)).getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void restoreShowsOwnedProductAsPurchased() {
        WHTStoreActivity store = openStore();
        Button lightning = (Button) page(store, 1).findViewById(R.id.productBuyButton);
        assertEquals("Buy Lightning", lightning.getText().toString());
        ActivityResultListener.setPurchased("weather.essentialspack.lightning", true);

        restoreButton(store.getWindow().getDecorView()).performClick();
        // The relabel is polled rather than asserted at once, because the restore's answer is
        // handled on the looper.
        TestSupport.waitFor(() -> "Purchased".equals(lightning.getText().toString()));
    }

    /**
     * Depth-first search from the decor view that returns the first Button whose text is exactly
     * "Restore", or null when none is found.
     */
    private static View restoreButton(View view) {
        if (view instanceof Button && "Restore".equals(((Button) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = restoreButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
