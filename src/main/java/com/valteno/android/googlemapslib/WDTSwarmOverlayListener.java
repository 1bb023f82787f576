package com.valteno.android.googlemapslib;

import java.util.Calendar;

/**
 * Told on the main thread how a swarm overlay loads and which frame it shows.
 */
public interface WDTSwarmOverlayListener {

    /** progress of max frames loaded; 0 when a load starts. */
    void onLoadingProgress(int progress, int max);

    /** The time of the frame now shown. */
    void onFrameTimeChanged(Calendar calendar);

    /** The frames could not be loaded. */
    void onOverlayError(String message);
}
