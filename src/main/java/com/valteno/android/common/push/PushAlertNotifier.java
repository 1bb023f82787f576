package com.valteno.android.common.push;

import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.pushlib.WDTPushAlert;

/**
 * Hands push alerts that arrive while the app runs to the screen showing them.
 */
public class PushAlertNotifier {

    /**
     * Told of each alert received, with its saved location (null when it has none or the location
     * is not saved).
     */
    public interface OnPushAlertListener {
        void onPushAlertReceived(WDTLocation location, WDTPushAlert alert);
    }
}
