/*
 * Opens the report screen from the main screen and checks its grid of weather conditions: the
 * image a cell shows, the highlight that follows a tapped cell, and what a pick does to the tabs.
 * Real tab host shadows and native graphics are configured so tab state, drawables and background
 * colors read as on a device. SocialTests supplies the shared steps: feeds, locate, main,
 * tapReport, pickCondition, view, idle and waitFor.
 */
package com.valteno.android.whitelabel.fragments.social;

import static com.valteno.android.whitelabel.fragments.social.SocialTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
        // Before any pick the first cell shows the day image, and the second tab is disabled.
        assertEquals(R.drawable.report_clear_day, drawableOf(grid.getAdapter().getView(0, null, grid).findViewById(R.id.cellImage)));
        assertFalse(tabs.getChildTabViewAt(1).isEnabled());

        // Picking the first cell puts its label and image on the conditions tab, enables tabs 1
        // and 2, and moves on to the photo tab.
        pickCondition(report, 0);
        View conditionsTab = tabs.getChildTabViewAt(0);
        assertEquals("Clear", text(conditionsTab, R.id.tabLabel));
        assertEquals(R.drawable.report_clear_day, drawableOf(conditionsTab.findViewById(R.id.tabImage)));
        assertTrue(tabs.getChildTabViewAt(1).isEnabled() && tabs.getChildTabViewAt(2).isEnabled());
        assertEquals("photo", tabs(report).getCurrentTabTag());
    }

    /** Also: a tap asked for no redraw, so the tapped cell was not highlighted and the old one stayed. */
    @Test
    public void aTappedCellIsHighlightedAndTheOldOneNoLonger() {
        feeds(true, true);
        locate();
        WHTSocialWeatherActivity report = tapReport(main());
        pickCondition(report, 0);
        // The pick moved on to the photo tab, so the test goes back to tab 0 to reach the grid.
        tabs(report).setCurrentTab(0);
        GridView grid = view(report, R.id.conditionsGrid);
        // Waits until at least three cells are laid out, as cells 1 and 2 are tapped below.
        waitFor(() -> grid.getChildCount() > 2);
        grid.getChildAt(1).performClick();
        // Lets the tap's redraw run before the background is read.
        idle(100);
        assertEquals(Color.parseColor("#213461"), background(grid.getChildAt(1)));
        grid.getChildAt(2).performClick();
        idle(100);
        // After tapping cell 2, cell 1 must be back to the plain color and cell 2 must carry the
        // highlight.
        assertEquals(Color.parseColor("#37569e"), background(grid.getChildAt(1)));
        assertEquals(Color.parseColor("#213461"), background(grid.getChildAt(2)));
    }

    private static int background(View cell) {
        // Works only while the cell background is a ColorDrawable; any other drawable fails the
        // cast.
        return ((ColorDrawable) cell.getBackground()).getColor();
    }

    /** The day or night set was kept for the whole process by the first grid made. */
    @Test
    public void aGridMadeAfterSunsetShowsTheNightSet() {
        feeds(true, true);
        WDTLocation here = locate();
        WHTMainActivity main = main();
        // The first grid of the process is made here, while the sun times place the clock in
        // daytime.
        tapReport(main);

        // Feeds again with the second argument false, then reloads the location; the wait holds
        // once its sunset is earlier than now.
        feeds(true, false);
        here.requestMegafeed();
        waitFor(() -> here.getMegafeed().getSunTimes().getSunset().getMillis() < System.currentTimeMillis());
        WHTSocialWeatherActivity report = tapReport(main);
        GridView grid = view(report, R.id.conditionsGrid);
        // The grid made after that wait shows the night image in its first cell.
        assertEquals(R.drawable.report_clear_night, drawableOf(grid.getAdapter().getView(0, null, grid).findViewById(R.id.cellImage)));
    }
}
