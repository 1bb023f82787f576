package com.valteno.android.common.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.valteno.android.pushlib.WDTPushAlert;

/**
 * Receives live push alerts while the app runs: a broadcast of {@link #ACTION} with the alert's
 * extras (see {@link WDTPushAlert}), as the push service delivers it. Registers itself on the
 * context it is made with.
 */
public class WDTPushAlertBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.valteno.android.pushlib.PUSH_ALERT";

    private final PushAlertNotifier.OnPushAlertListener listener;

    public WDTPushAlertBroadcastReceiver(Context context, PushAlertNotifier.OnPushAlertListener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter(ACTION);
        // The push service is another app, so the receiver must take broadcasts from outside.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WDTPushAlert alert = PushAlertUtils.alertFromIntent(intent);
        if (alert != null) {
            listener.onPushAlertReceived(PushAlertUtils.locationForAlert(alert), alert);
        }
    }
}
