package com.valteno.android.whitelabel.fragments.location.forecast;

import com.valteno.android.common.location.WDTLocation;

/**
 * A forecast screen that shows whichever location it is given.
 */
public interface ForecastUpdatable {

    void onLocationChanged(WDTLocation location);
}
