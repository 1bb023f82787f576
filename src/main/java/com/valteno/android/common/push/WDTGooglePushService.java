package com.valteno.android.common.push;

import android.app.NotificationManager;
import android.content.Context;

import com.valteno.android.common.application.WDTBaseApplication;

/**
 * The app's side of Google's push service, which shows each alert as a notification. Google's
 * service is not here; alerts come in through {@link WDTPushAlertBroadcastReceiver} or the launch
 * intent instead.
 */
public class WDTGooglePushService {

    /**
     * Removes the app's alert notifications, once the alerts are on screen.
     */
    public static void clearNotifications() {
        NotificationManager manager = (NotificationManager) WDTBaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
