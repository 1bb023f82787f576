/*
 * Checks the location page on the main screen's first tab against the served forecast: the current
 * conditions, the first day's row, the audio forecast toggle and its detail screen, and that the
 * page follows a refreshed feed. Further tests cover the toggle's play, stop and end states, the
 * detail screen after recreation, a location excluded from audio, a four-day forecast and an empty
 * live-video feed. For the toggle states, each intent sent to the playback service is passed by
 * hand to a service created in the test. State placed on the location manager or the config is set
 * before the screen is started, so the first render reflects it.
 */
package com.valteno.android.whitelabel.fragments.location;

import static com.valteno.android.whitelabel.fragments.location.LocationTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.audio.WDTAudioPlaybackService;
import com.valteno.android.common.gui.WDTTriStateToggleButton;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.audioForecast.AudioForecastDetailFragment;
import com.valteno.android.whitelabel.fragments.location.audioForecast.AudioForecastFragment;
import com.valteno.android.whitelabel.fragments.location.audioForecast.WHTAudioForecastDetailActivity;
import com.valteno.android.whitelabel.fragments.location.forecast.CurrentConditionsFragment;
import com.valteno.android.whitelabel.fragments.location.forecast.ForecastDefaultFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import feedserver.FeedServer;
import unnamed.AppConfig;
import unnamed.BlogFeed;

/** The selected location's page on the main screen's first tab, filled from its feeds. */
@RunWith(RobolectricTestRunner.class)
public class LocationWeatherPageTest {

    @Test
    public void pageShowsConditionsForecastAndAudioAndFollowsChanges() {
        FeedServer server = feedServer();
        server.put("/locations/fresno/forecast.json", forecast(72));
        WDTLocation fresno = fresno();
        WDTLocationManager.getInstance().addLocation(fresno, success -> { });
        WDTLocationManager.getInstance().setSelectedLocation(fresno);
        WHTMainActivity main = startMain();

        View now = fragment(main, CurrentConditionsFragment.class).getView();
        // The current temperature is the argument given to forecast, so waiting for it confirms
        // the feed is bound.
        waitFor(() -> text(now, R.id.currentConditionTemp).equals("72°"));
        assertEquals("Feels Like 70°", text(now, R.id.currentConditionFeelsLike));
        assertEquals("Partly Cloudy", text(now, R.id.currentConditionWxText));
        assertEquals("65%", text(now, R.id.humidityTextView));
        assertEquals("58°", text(now, R.id.dewPointTextView));
        assertEquals("NW @ 10 mph", text(now, R.id.windTextView));
        assertEquals("30.02 in", text(now, R.id.pressureTextView));
        // Times from the feed are shown in 12-hour form at the feed's own offset, so 16:46 reads
        // 4:46 PM.
        assertEquals("7:05 AM", text(now, R.id.sunrise));
        assertEquals("4:46 PM", text(now, R.id.sunset));
        assertEquals("2:30 PM", text(now, R.id.last_updated));
        // A rising pressure trend selects the up arrow, and the partly_cloudy icon selects this
        // condition drawable.
        assertEquals(R.drawable.pressure_arrow_up, drawableOf(now.findViewById(R.id.pressureTrendImage)));
        assertEquals(R.drawable.wxcond_flat_3, drawableOf(now.findViewById(R.id.currentConditionWxImageView)));

        View day = fragment(main, ForecastDefaultFragment.class).getView().findViewById(R.id.forecastRowCol0);
        // The first day's high is 72 + 3 = 75, its weekday is shortened to three letters and its
        // chance of rain gets a Precip prefix.
        waitFor(() -> text(day, R.id.maxTemp).equals("75°"));
        assertEquals("Wed", text(day, R.id.dayOfWeek));
        assertEquals("55°", text(day, R.id.minTemp));
        assertEquals("Precip 40%", text(day, R.id.dayPop));
        assertEquals(R.drawable.wxcond_flat_5, drawableOf(day.findViewById(R.id.wxImageView)));

        AudioForecastFragment audio = fragment(main, AudioForecastFragment.class);
        // Waits for the play button to become enabled before tapping it.
        waitFor(() -> audio.getView().findViewById(R.id.playAlertAudio).isEnabled());
        WDTTriStateToggleButton play = (WDTTriStateToggleButton) audio.getView().findViewById(R.id.playAlertAudio);
        // The first tap shows the loading state and starts the playback service with the feed's
        // audio address as the url extra.
        play.performClick();
        assertEquals(R.drawable.audio_loading, drawableOf(play));
        assertEquals("http://localhost:8917/audio/fresno.mp3",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("url"));
        // A second tap unchecks the button.
        play.performClick();
        assertFalse(play.isChecked());

        // Tapping the audio area itself, not the button, starts the detail activity. Robolectric
        // only records that intent, so it is used here to build the activity.
        audio.getView().performClick();
        Intent detail = started();
        assertEquals(WHTAudioForecastDetailActivity.class.getName(), detail.getComponent().getClassName());
        WHTAudioForecastDetailActivity detailScreen =
                Robolectric.buildActivity(WHTAudioForecastDetailActivity.class, detail).setup().get();
        waitFor(() -> detailScreen.findViewById(R.id.forecastText) != null);
        // The detail screen shows the feed's audio text and uses the location's name as its title.
        assertEquals("Rain this afternoon, snow on Thursday.", text(detailScreen.getWindow().getDecorView(), R.id.forecastText));
        assertEquals("Fresno", detailScreen.getSupportActionBar().getTitle().toString());

        // Serving a warmer feed and refreshing the location must update the page that is already
        // shown.
        server.put("/locations/fresno/forecast.json", forecast(80));
        fresno.refresh();
        waitFor(() -> text(now, R.id.currentConditionTemp).equals("80°"));
    }

    /** Taps the toggle and lets the playback service run what the tap sent it. */
    private static void tap(WDTTriStateToggleButton toggle, WDTAudioPlaybackService service) {
        // Robolectric only records the intent the tap sends to the service, so it is handed to
        // onStartCommand by hand with flags 0 and start id 1.
        toggle.performClick();
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        // Lets work posted by the service settle before the next tap or assertion.
        waitFor(() -> true);
    }

    @Test
    public void audioToggleShowsPlayAfterAStopAndAfterTheEnd() {
        feedServer().put("/locations/fresno/forecast.json", forecast(72));
        // Registers the audio address with a 1000 ms duration and no preparation delay, so the
        // player can prepare it and reach its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8917/audio/fresno.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        WDTLocation fresno = fresno();
        WDTLocationManager.getInstance().addLocation(fresno, success -> { });
        WDTLocationManager.getInstance().setSelectedLocation(fresno);
        AudioForecastFragment audio = fragment(startMain(), AudioForecastFragment.class);
        waitFor(() -> audio.getView().findViewById(R.id.playAlertAudio).isEnabled());
        WDTTriStateToggleButton play = (WDTTriStateToggleButton) audio.getView().findViewById(R.id.playAlertAudio);
        // The service is created directly so that tap can deliver each command to it.
        WDTAudioPlaybackService service = Robolectric.setupService(WDTAudioPlaybackService.class);

        // The first tap starts playback and the second stops it, after which the toggle shows play
        // again.
        tap(play, service);
        tap(play, service);
        assertEquals(R.drawable.audio_play, drawableOf(play));
        // A third tap starts over and shows the loading state.
        tap(play, service);
        assertEquals(R.drawable.audio_loading, drawableOf(play));
        // 2000 ms covers the 1000 ms clip, so playback ends and the toggle returns to play,
        // unchecked.
        idle(2000);
        assertEquals(R.drawable.audio_play, drawableOf(play));
        assertFalse(play.isChecked());
    }

    @Test
    public void audioForecastDetailShowsItsTextOnceAfterARotation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WHTAudioForecastDetailActivity.class)
                .putExtra("forecastTitle", "Fresno").putExtra("forecastText", "Rain this afternoon.");
        ActivityController<WHTAudioForecastDetailActivity> screen =
                Robolectric.buildActivity(WHTAudioForecastDetailActivity.class, intent).setup();
        // After the activity is recreated, as on a rotation, exactly one detail fragment must be
        // present, so a duplicate would fail the count.
        screen.recreate();
        waitFor(() -> true);
        int shown = 0;
        for (Fragment f : screen.get().getSupportFragmentManager().getFragments()) {
            shown += f instanceof AudioForecastDetailFragment ? 1 : 0;
        }
        assertEquals(1, shown);
        // The text comes from the launch intent's forecastText extra.
        assertEquals("Rain this afternoon.", text(screen.get().getWindow().getDecorView(), R.id.forecastText));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void audioExcludedLocationShowsItsForecast() throws Exception {
        feedServer().put("/locations/fresno/forecast.json", forecast(72));
        WDTLocationManager.getInstance().addLocation(fresno(), success -> { });
        // The config's private values map is reached by reflection to add an exclusion list
        // holding Fresno's id.
        Field values = AppConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        Map<String, Object> config = (Map<String, Object>) values.get(AppConfig.getInstance());
        config.put("audioExcludedLocations", Collections.singletonList("fresno"));
        try {
            // An excluded location must still show its current conditions.
            View now = fragment(startMain(), CurrentConditionsFragment.class).getView();
            waitFor(() -> text(now, R.id.currentConditionTemp).equals("72°"));
        } finally {
            // Removed in finally, whether the wait passes or fails, so the entry does not stay in
            // the config map.
            config.remove("audioExcludedLocations");
        }
    }

    @Test
    public void forecastOfFourDaysFillsFourRows() {
        // The pattern drops the day entries for days 20, 21 and 22, leaving four days: Wednesday,
        // Thursday and the entries for days 18 and 19.
        feedServer().put("/locations/fresno/forecast.json", forecast(72).replaceAll(",\\{\"date\":\"2026-12-2[0-2]\"[^}]*\\}", ""));
        WDTLocationManager.getInstance().addLocation(fresno(), success -> { });
        View page = fragment(startMain(), ForecastDefaultFragment.class).getView();
        waitFor(() -> text(page.findViewById(R.id.forecastRowCol0), R.id.maxTemp).equals("75°"));
        // The fourth row reads Sat although the feed names that day Day 19, so the weekday is not
        // taken from the name.
        assertEquals("Sat", text(page.findViewById(R.id.forecastRowCol3), R.id.dayOfWeek));
    }

    @Test
    public void liveVideoTakesAnEmptyFeed() throws Exception {
        feedServer().put("/live/video.json", "[]");
        // The fragment is created for the served empty list and added straight into the main
        // screen's full-screen container.
        LiveVideoFragment live = LiveVideoFragment.newInstance("http://localhost:8917/live/video.json", null);
        startMain().getSupportFragmentManager().beginTransaction().add(R.id.fullScreenLayout, live).commitNow();
        // The parsed feed is private, so it is read by reflection.
        Field videoFeed = LiveVideoFragment.class.getDeclaredField("videoFeed");
        videoFeed.setAccessible(true);
        BlogFeed feed = (BlogFeed) videoFeed.get(live);
        // Non-null items show that parsing has finished; an empty array must give a count of 0
        // rather than fail.
        waitFor(() -> feed.getItems() != null);
        assertEquals(0, feed.getCount());
    }
}
