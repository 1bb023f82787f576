package com.valteno.android.common.application;

import android.app.Activity;

import unnamed.EventTracker;

/**
 * Reports an activity's start and stop as session events, recorded on the device only.
 */
public class ActivityLifecycleTracker {

    public void activityStarted(Activity activity) {
        EventTracker.getInstance().trackEvent("start " + activity.getClass().getSimpleName());
    }

    public void activityStopped(Activity activity) {
        EventTracker.getInstance().trackEvent("stop " + activity.getClass().getSimpleName());
    }
}
