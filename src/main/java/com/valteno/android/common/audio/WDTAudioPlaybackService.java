package com.valteno.android.common.audio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays one audio stream at a time and tells the app of it through local broadcasts.
 * Started with an intent of action COMMAND_PLAY (extras "url" and "key") or COMMAND_STOP
 * (extra "key"; stops only the stream of that key). Broadcasts:
 * ACTION_PLAYBACK_CONTROL when the state changes, with "key" and int "data" = STATE_PLAYING (0)
 * or STATE_STOPPED (1); ACTION_PLAYBACK_STATUS with "key" while a stream is being prepared.
 * AudioPlayer starts it and hears from it when a stream ends.
 */
public class WDTAudioPlaybackService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String ACTION_PLAYBACK_CONTROL = "com.valteno.android.common.audio.PLAYBACK_CONTROL";
    public static final String ACTION_PLAYBACK_STATUS = "com.valteno.android.common.audio.PLAYBACK_STATUS";

    public static final String COMMAND_PLAY = "com.valteno.android.common.audio.PLAY";
    public static final String COMMAND_STOP = "com.valteno.android.common.audio.STOP";

    public static final int STATE_PLAYING = 0;
    public static final int STATE_STOPPED = 1;

    private MediaPlayer player;
    private String currentKey;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent != null ? intent.getAction() : null;
        if (COMMAND_PLAY.equals(command)) {
            play(intent.getStringExtra("url"), intent.getStringExtra("key"));
        } else if (COMMAND_STOP.equals(command)) {
            String key = intent.getStringExtra("key");
            if (key == null || key.equals(currentKey)) {
                stopPlayback();
            }
        }
        return START_NOT_STICKY;
    }

    private void play(String url, String key) {
        stopPlayback();
        currentKey = key;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(url);
            player.prepareAsync();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_PLAYBACK_STATUS).putExtra("key", key));
        } catch (Exception e) {
            stopPlayback();
        }
    }

    private void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
            broadcastState(STATE_STOPPED);
            AudioPlayer.getInstance().onPlaybackEnded(currentKey);
            currentKey = null;
        }
    }

    private void broadcastState(int state) {
        Intent intent = new Intent(ACTION_PLAYBACK_CONTROL).putExtra("key", currentKey).putExtra("data", state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        broadcastState(STATE_PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPlayback();
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopPlayback();
        stopSelf();
        return true;
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
