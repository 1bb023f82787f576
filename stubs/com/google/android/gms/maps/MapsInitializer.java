/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), whose map is drawn by
 * Google Play services, which is not here. The stand-in needs no set-up.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Answers 0, the success code. */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
