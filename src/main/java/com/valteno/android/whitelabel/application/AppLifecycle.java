package com.valteno.android.whitelabel.application;

import android.app.Activity;

import com.valteno.android.common.application.WDTBaseApplication;

/**
 * Whether the app is on its way out: its main activity is finishing.
 */
public final class AppLifecycle {

    private AppLifecycle() {
    }

    public static boolean isExiting() {
        Activity main = WDTBaseApplication.getInstance().getMainActivity();
        return main != null && main.isFinishing();
    }
}
