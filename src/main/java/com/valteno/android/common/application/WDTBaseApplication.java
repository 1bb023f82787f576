package com.valteno.android.common.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Base application: a reachable instance, the app's name and whether any of its activities is
 * started (the app is in the foreground).
 */
public class WDTBaseApplication extends Application {

    private static WDTBaseApplication instance;

    private int startedActivities = 0;
    private WeakReference<Activity> mainActivity = new WeakReference<Activity>(null);

    public static WDTBaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Every started activity of the app counts, so the foreground test needs no help from them.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Records the app's main activity (of the given class).
     */
    public void registerActivity(Activity activity, Class<? extends Activity> activityClass) {
        mainActivity = new WeakReference<Activity>(activityClass.cast(activity));
    }

    /** The main activity registered last, or null. */
    public Activity getMainActivity() {
        return mainActivity.get();
    }

    /**
     * True while at least one activity of the app is started.
     */
    public boolean isInForeground() {
        return startedActivities > 0;
    }

    public String getAppName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }
}
