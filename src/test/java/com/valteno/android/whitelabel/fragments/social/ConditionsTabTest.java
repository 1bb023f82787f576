package com.valteno.android.whitelabel.fragments.social;

import static com.valteno.android.whitelabel.fragments.social.SocialTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TabWidget;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.WHTMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 2: the grid of conditions, day or night by the sun times; a pick fills the tab and opens the others. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ConditionsTabTest {

    @Test
    public void pickingAConditionShowsItOnTheTabAndOpensThePhotoTab() {
        feeds(true, true);
        locate();
        WHTSocialWeatherActivity report = tapReport(main());
        TabWidget tabs = tabs(report).getTabWidget();
        GridView grid = view(report, R.id.conditionsGrid);
        assertEquals(R.drawable.report_clear_day, drawableOf(grid.getAdapter().getView(0, null, grid).findViewById(R.id.cellImage)));
        assertFalse(tabs.getChildTabViewAt(1).isEnabled());

        pickCondition(report, 0);
        View conditionsTab = tabs.getChildTabViewAt(0);
        assertEquals("Clear", text(conditionsTab, R.id.tabLabel));
        assertEquals(R.drawable.report_clear_day, drawableOf(conditionsTab.findViewById(R.id.tabImage)));
        assertTrue(tabs.getChildTabViewAt(1).isEnabled() && tabs.getChildTabViewAt(2).isEnabled());
        assertEquals("photo", tabs(report).getCurrentTabTag());
    }

    /** The day or night set was kept for the whole process by the first grid made. */
    @Test
    public void aGridMadeAfterSunsetShowsTheNightSet() {
        feeds(true, true);
        WDTLocation here = locate();
        WHTMainActivity main = main();
        tapReport(main);

        feeds(true, false);
        here.requestMegafeed();
        waitFor(() -> here.getMegafeed().getSunTimes().getSunset().getMillis() < System.currentTimeMillis());
        WHTSocialWeatherActivity report = tapReport(main);
        GridView grid = view(report, R.id.conditionsGrid);
        assertEquals(R.drawable.report_clear_night, drawableOf(grid.getAdapter().getView(0, null, grid).findViewById(R.id.cellImage)));
    }
}
