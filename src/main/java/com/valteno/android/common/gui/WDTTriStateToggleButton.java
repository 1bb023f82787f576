package com.valteno.android.common.gui;

import android.content.Context;
import android.util.AttributeSet;

import com.go.abclocal.kfsn.android.weather.R;

/**
 * An image toggle with a third state: stopped (unchecked, shows play), loading, and playing
 * (shows stop). The states change the checked state quietly.
 */
public class WDTTriStateToggleButton extends WDTImageToggleButton {

    public WDTTriStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStoppedState();
    }

    /** Not playing: unchecked, shows the play image. */
    public void setStoppedState() {
        setChecked(false);
        setImageResource(R.drawable.audio_play);
    }

    /** Waiting for the audio: checked, shows the loading image. */
    public void setLoadingState() {
        setChecked(true);
        setImageResource(R.drawable.audio_loading);
    }

    /** Playing: checked, shows the stop image. */
    public void setPlayingState() {
        setChecked(true);
        setImageResource(R.drawable.audio_stop);
    }
}
