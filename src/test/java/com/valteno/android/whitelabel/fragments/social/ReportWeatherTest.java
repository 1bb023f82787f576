/*
 * Tests what the report button on the location page opens. Without current conditions in the feed,
 * the report screen shows a prompt; once the megafeed is reloaded with conditions, the screen
 * shows three tabs with weather first. A second test checks that a gallery photo chosen on the
 * report screen reaches its photo tab's preview.
 */
package com.valteno.android.whitelabel.fragments.social;

import static com.valteno.android.whitelabel.fragments.social.SocialTests.*;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.ImageView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.WHTMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: the location page's report button opens the prompt or, with conditions, the three tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ReportWeatherTest {

    @Test
    public void promptUntilTheLocationHasConditionsThenThreeTabs() {
        // A feed without current conditions makes the report screen show the no-conditions prompt.
        feeds(false, true);
        WDTLocation here = locate();
        WHTMainActivity main = main();

        WHTSocialWeatherActivity report = tapReport(main);
        assertEquals(string(R.string.errPostcardNoCurrentConditions), text(view(report, R.id.prompt), R.id.prompt));

        // The feed is replaced and the megafeed requested again; tapping the button before the
        // conditions arrive would still give the prompt.
        feeds(true, true);
        here.requestMegafeed();
        waitFor(() -> here.getMegafeed().getCurrentConditions() != null);
        report = tapReport(main);
        assertEquals(3, tabs(report).getTabWidget().getTabCount());
        // The tab host's widget holds the three tabs, and the weather tab is the one shown first.
        assertEquals("weather", tabs(report).getCurrentTabTag());
    }

    /** The report screen hands the gallery's result on to its photo tab, as the main screen does. */
    @Test
    public void galleryPhotoReachesTheReportScreenOpenedFromTheLocationPage() throws Exception {
        feeds(true, true);
        WDTLocation here = locate();
        WHTMainActivity main = main();
        // The test waits for current conditions before tapping; without them the report screen
        // shows the prompt and has no photo buttons.
        waitFor(() -> here.getMegafeed() != null && here.getMegafeed().getCurrentConditions() != null);
        WHTSocialWeatherActivity report = tapReport(main);
        pickCondition(report, 0);

        view(report, R.id.chooseFromLibraryButton).performClick();
        galleryGives(report, Color.GREEN);
        ImageView preview = view(report, R.id.photoPreview);
        // The screen's own result handler must pass the gallery answer to the photo tab, or the
        // preview never gets a drawable.
        waitFor(() -> preview.getDrawable() != null);
    }
}
