/*
 * Checks the temperature tab of the social weather report, where step buttons move the shown value
 * within five degrees of the stored current temperature. The first test opens one report with no
 * stored temperature and a second with 72 stored, then steps the second up to its limit and back
 * down. The second test steps the value down and checks that the uploaded postcard carries the
 * stepped value. Both tests reach the tab through openTemperature, which shares the
 * pick-a-condition setup.
 */
package com.valteno.android.whitelabel.fragments.social;

import static com.valteno.android.whitelabel.fragments.social.SocialTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TabWidget;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.whitelabel.WHTMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;

import feedserver.FeedServer;
import unnamed.AppSettings;
import unnamed.PrefsStore;

/** Job 4: up and down step the temperature from the stored current temperature. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class TemperatureTabTest {

    /** Also: the range of a report without a stored temperature (±60) was kept by later reports. */
    @Test
    public void stepsFromTheStoredTemperatureWithinFiveDegrees() {
        FeedServer server = feeds(true, true);
        locate();
        // Gone before the main screen refreshes the location, so that no refresh stores the
        // temperature again after it is removed below.
        server.remove("/locations/current/forecast.json");
        WHTMainActivity main = main();
        // Once the stored temperature is removed, the report has no value to start from and shows
        // 50°.
        PrefsStore.remove("currentTemperature");
        WHTSocialWeatherActivity report = openTemperature(main);
        assertEquals("50°", text(report.getWindow().getDecorView(), R.id.temperatureValue));

        // The second report is opened after 72 is stored, and it must take its own range around 72
        // instead of keeping the wide one of the report before it.
        AppSettings.setCurrentTemperature(72);
        report = openTemperature(main);
        View up = view(report, R.id.buttonStepUp);
        View down = view(report, R.id.buttonStepDown);
        assertEquals("72°", text(report.getWindow().getDecorView(), R.id.temperatureValue));
        // Five steps up reach 77, the top of 72 plus five, and the up button turns off there.
        for (int i = 0; i < 5; i++) {
            up.performClick();
        }
        assertEquals("77°", text(report.getWindow().getDecorView(), R.id.temperatureValue));
        assertFalse(up.isEnabled());
        // Two steps down leave 75, and the temperature tab's own label must show this once another
        // tab is selected.
        down.performClick();
        down.performClick();

        TabWidget tabs = tabs(report).getTabWidget();
        tabs.getChildTabViewAt(0).performClick();
        assertEquals("75°", text(tabs.getChildTabViewAt(2), R.id.temperatureLabel));
    }

    /** Also: the steps changed only the text; the report sent the temperature of before. */
    @Test
    public void submitFromTheTemperatureTabSendsTheTemperatureShown() throws Exception {
        FeedServer server = feeds(true, true);
        locate();
        PrefsStore.putString("ann@example.com", "emailAddress");
        WHTSocialWeatherActivity report = tapReport(main());
        pickCondition(report, 0);
        view(report, R.id.skipButton).performClick();
        View down = view(report, R.id.buttonStepDown);
        // Nothing in this test stores a temperature, so reaching 69 after three steps down means
        // the report started at 72.
        for (int i = 0; i < 3; i++) {
            down.performClick();
        }
        assertEquals("69°", text(report.getWindow().getDecorView(), R.id.temperatureValue));
        view(report, R.id.buttonSubmit).performClick();
        waitFor(() -> server.received("/socialweather/reports").size() == 1);
        byte[] upload = server.received("/socialweather/reports").get(0);
        JSONObject postcard = new JSONObject(new String(upload, StandardCharsets.UTF_8)).getJSONObject("postcard");
        // The upload must carry the stepped 69, not the value the report started from.
        assertEquals(69, postcard.getInt("temperature"));
    }

    // Opens a report from the main screen, picks the first condition and selects the tab at index
    // 2, which holds the temperature value and the step buttons. Callers read the value through
    // the window's decor view.
    private static WHTSocialWeatherActivity openTemperature(WHTMainActivity main) {
        WHTSocialWeatherActivity report = tapReport(main);
        pickCondition(report, 0);
        tabs(report).getTabWidget().getChildTabViewAt(2).performClick();
        view(report, R.id.temperatureValue);
        return report;
    }
}
