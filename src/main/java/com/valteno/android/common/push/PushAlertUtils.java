package com.valteno.android.common.push;

import android.content.Intent;
import android.os.Bundle;

import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.pushlib.WDTPushAlert;

/**
 * Reads push alerts from intents (see {@link WDTPushAlert} for the extras).
 */
public final class PushAlertUtils {

    private PushAlertUtils() {
    }

    /**
     * The alert an intent carries, or null when it carries none.
     */
    public static WDTPushAlert alertFromIntent(Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null || extras.getString("alertType") == null) {
            return null;
        }
        return new WDTPushAlert(extras);
    }

    /**
     * The saved location the alert is for, or null.
     */
    public static WDTLocation locationForAlert(WDTPushAlert alert) {
        String id = alert.getLocationId();
        return id != null ? WDTLocationManager.getInstance().getLocation(id) : null;
    }
}
