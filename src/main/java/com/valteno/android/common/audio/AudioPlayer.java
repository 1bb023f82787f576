package com.valteno.android.common.audio;

import android.content.Intent;

import com.valteno.android.common.application.WDTBaseApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays one audio address at a time through WDTAudioPlaybackService, which also broadcasts the
 * playback state. Each playback has a key; stop with the same key ends it. Playing another
 * address ends the one playing.
 */
public class AudioPlayer {

    /** Told with the key when the playback ends: done, stopped, replaced or failed. */
    public interface PlaybackListener {
        void onPlaybackFinished(String key);
    }

    private static AudioPlayer instance;

    private final Map<String, PlaybackListener> listeners = new HashMap<String, PlaybackListener>();

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public void play(String url, String key, PlaybackListener listener) {
        listeners.put(key, listener);
        send(new Intent(WDTAudioPlaybackService.COMMAND_PLAY).putExtra("url", url).putExtra("key", key));
    }

    /** Ends the playback of that key, if it is the one playing. */
    public void stop(String key) {
        if (key != null) {
            send(new Intent(WDTAudioPlaybackService.COMMAND_STOP).putExtra("key", key));
        }
    }

    /** Called by the service when the playback of that key has ended. */
    void onPlaybackEnded(String key) {
        PlaybackListener listener = listeners.remove(key);
        if (listener != null) {
            listener.onPlaybackFinished(key);
        }
    }

    private void send(Intent command) {
        WDTBaseApplication app = WDTBaseApplication.getInstance();
        app.startService(command.setClass(app, WDTAudioPlaybackService.class));
    }
}
