package com.valteno.android.common.geocoder;

import com.valteno.android.common.location.WDTLocation;

import java.util.ArrayList;

/**
 * Finds the locations that match what the user typed.
 */
public interface LocationFinder {

    /** Told on the main thread. */
    interface Listener {
        void onFound(LocationFinder locationFinder, ArrayList<WDTLocation> addresses);

        void onError(LocationFinder locationFinder, String errmsg);
    }

    void find(String address, Listener listener);
}
