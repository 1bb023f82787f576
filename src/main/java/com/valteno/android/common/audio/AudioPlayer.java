package com.valteno.android.common.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one audio address at a time with Android's MediaPlayer. Each playback has a key; stop
 * with the same key ends it. Playing another address ends the one playing.
 */
public class AudioPlayer {

    /** Told with the key when the playback ends: done, stopped, replaced or failed. */
    public interface PlaybackListener {
        void onPlaybackFinished(String key);
    }

    private static AudioPlayer instance;

    private MediaPlayer player;
    private String playingKey;
    private PlaybackListener playingListener;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public void play(String url, String key, PlaybackListener listener) {
        finish();

        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        playingKey = key;
        playingListener = listener;

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player) {
                    finish();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    finish();
                }
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            finish();
        }
    }

    /** Ends the playback of that key, if it is the one playing. */
    public void stop(String key) {
        if (player != null && key != null && key.equals(playingKey)) {
            finish();
        }
    }

    private void finish() {
        if (player != null) {
            MediaPlayer ended = player;
            PlaybackListener listener = playingListener;
            String key = playingKey;
            player = null;
            playingListener = null;
            playingKey = null;
            ended.release();
            if (listener != null) {
                listener.onPlaybackFinished(key);
            }
        }
    }
}
