/*
 * Shows a play toggle for a location's audio forecast, and makes the whole fragment view open a
 * detail screen with the forecast text. Both work only while hasAudioForecast finds an audio URL
 * in the location's megafeed. An Observer is registered on the location from onResume to onPause.
 * On a MEGAFEED update it runs refreshAudioToggle and setupDetailClick again, so the toggle and
 * click handler follow the feed. onLocationChanged moves that observer to the new location.
 * Playback goes through the AudioPlayer singleton under a key equal to the location id, and the
 * stop call reuses the key saved at play time.
 */
package com.valteno.android.whitelabel.fragments.location.audioForecast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.audio.AudioPlayer;
import com.valteno.android.common.gui.WDTImageToggleButton;
import com.valteno.android.common.gui.WDTTriStateToggleButton;
import com.valteno.android.common.location.WDTLocation;

import java.util.Observable;
import java.util.Observer;

import unnamed.ActivityLauncher;
import unnamed.FragmentUtils;
import unnamed.ImageUtils;
import unnamed.StringUtil;

public class AudioForecastFragment extends Fragment {

    // Data
    private WDTLocation location;
    /**
     * Non-null only while registered on the current location. unregisterLocationObserver removes
     * it from whatever location holds, so location must not be replaced before unregistering.
     */
    private Observer locationObserver;

    // Views
    private WDTTriStateToggleButton audioToggle;

    // Audio
    private String playbackKey;

    /**
     * The location is kept only in a field, not in arguments or saved state. A fragment rebuilt by
     * the system starts with a null location, so hasAudioForecast reports false until
     * onLocationChanged supplies one.
     */
    public static AudioForecastFragment newInstance(WDTLocation location) {
        AudioForecastFragment audioFragment = new AudioForecastFragment();
        audioFragment.setLocation(location);
        return audioFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location_audio_forecast, container, false);
    }

    private void setLocation(WDTLocation location) {
        this.location = location;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both calls need getView(), which is non-null here because onCreateView has already run.
        refreshAudioToggle();
        setupDetailClick();
    }

    /**
     * The toggle is looked up and tinted only on the first call, then cached. Each call works out
     * again whether audio exists and sets enabled and clickable to match, so a feed update can
     * turn the toggle on or off.
     */
    private void refreshAudioToggle() {
        if (audioToggle == null) {
            audioToggle = (WDTTriStateToggleButton) getView().findViewById(R.id.playAlertAudio);
            ImageUtils.tintDrawable(audioToggle.getDrawable(), -1, 0);
        }

        boolean hasAudio = hasAudioForecast();

        audioToggle.setEnabled(hasAudio);
        audioToggle.setClickable(hasAudio);

        if (hasAudio) {
            // A fresh listener replaces any earlier one, so repeated refreshes never stack
            // handlers.
            audioToggle.setOnCheckedChangeListener(new WDTImageToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(WDTImageToggleButton wdtButtonView, boolean isChecked) {
                    ImageUtils.tintDrawable(audioToggle.getDrawable(), -1, 0);

                    playOrStopAudio((WDTTriStateToggleButton) wdtButtonView, isChecked);
                }
            });
        } else {
            audioToggle.setOnClickListener(null);
        }
    }

    /**
     * The click handler is attached to the fragment's root view, so a tap anywhere on it opens the
     * detail activity. The keys "forecastTitle" and "forecastText" are the ones
     * WHTAudioForecastDetailActivity reads from its intent extras.
     */
    private void setupDetailClick() {
        View view = getView();
        if (view != null) {
            if (hasAudioForecast()) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text is read at click time, so the latest megafeed is used rather
                        // than the one present when the handler was set.
                        String forecastText = location.getMegafeed().getAudioForecastText();

                        Activity activity = getActivity();

                        Bundle bundle = new Bundle();
                        bundle.putString("forecastTitle", location.getName());
                        bundle.putString("forecastText", forecastText);

                        // The base context is not an Activity. Starting an activity from such a
                        // context requires FLAG_ACTIVITY_NEW_TASK.
                        ActivityLauncher.launch(activity
                                        .getBaseContext(),
                                WHTAudioForecastDetailActivity.class,
                                bundle,
                                Intent.FLAG_ACTIVITY_NEW_TASK);

                    }
                });
            } else {
                view.setOnClickListener(null);
            }
        }
    }

    public void onLocationChanged(WDTLocation newLoc) {
        // The observer is removed from the old location before the field is replaced.
        unregisterLocationObserver();
        location = newLoc;

        // Ignore invocation if fragment is not yet initialized
        if (getView() != null) {
            // Registering first means a megafeed update arriving during the refresh is not missed.
            registerLocationObserver();
            refreshAudioToggle();
            setupDetailClick();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The observer lives only while the fragment is resumed. onPause removes it again.
        registerLocationObserver();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterLocationObserver();
    }

    /**
     * It unregisters first, so a call from both onLocationChanged and onResume still leaves
     * exactly one observer on the location.
     */
    private void registerLocationObserver() {
        // Setup observer while visible
        if (location != null) {

            unregisterLocationObserver();

            locationObserver = new Observer() {
                @Override
                public void update(Observable observable, Object obj) {
                    // The location must notify with a WDTLocation.UpdateType. Only MEGAFEED causes
                    // a refresh; other types are ignored.
                    final WDTLocation.UpdateType notificationType = (WDTLocation.UpdateType) obj;
                    // The check drops notifications that arrive after the fragment is detached,
                    // when getView() would be null in refreshAudioToggle.
                    if (FragmentUtils.isFragmentAdded(AudioForecastFragment.this)) {
                        switch (notificationType) {
                            case MEGAFEED:
                                refreshAudioToggle();
                                setupDetailClick();
                                break;
                            default:
                                break;
                        }
                    }
                }
            };

            // The megafeed is requested and alerts are fetched before the observer is added. The
            // return value of getMegafeed is not used here.
            location.getMegafeed();
            location.requestAlerts();
            location.addObserver(locationObserver);
        }
    }

    private void unregisterLocationObserver() {
        if (locationObserver != null) {
            location.deleteObserver(locationObserver);
            locationObserver = null;
        }
    }

    /**
     * All three values must be non-null. An empty URL still counts as present; playOrStopAudio
     * filters out the empty case separately.
     */
    private boolean hasAudioForecast() {
        return (location != null && location.getMegafeed() != null && location.getMegafeed().getAudioForecastUrl() != null);
    }

    /**
     * Checked starts playback; unchecked stops whatever was started under playbackKey. The toggle
     * sits in a loading state until the finish listener sets it back to stopped.
     */
    private void playOrStopAudio(final WDTTriStateToggleButton toggle, boolean isChecked) {
        if (isChecked) {
            String audioUrl = hasAudioForecast() ? location.getMegafeed().getAudioForecastUrl() : null;
            // Start playback
            if (StringUtil.isNotEmpty(audioUrl)) {
                // The toggle shows loading until playback finishes. The finish listener then
                // shows it stopped and reapplies the tint.
                toggle.setLoadingState();

                // The key is kept in a field, so unchecking after a location change still stops
                // the stream of the location that started it.
                playbackKey = location.getId();

                AudioPlayer.getInstance().play(audioUrl, playbackKey, new AudioPlayer.PlaybackListener() {
                    @Override
                    public void onPlaybackFinished(String s) {
                        toggle.setStoppedState();
                        ImageUtils.tintDrawable(toggle.getDrawable(), -1, 0);
                    }
                });

            }
        } else {
            // Stop playback
            AudioPlayer.getInstance().stop(playbackKey);
        }
    }
}
