package com.valteno.android.whitelabel.application;

import com.valteno.android.common.application.WDTBaseApplication;

import okhttp3.OkHttpClient;

/**
 * The app's application object: one shared HTTP client, and whether the main screen rebuilds its
 * interface when the app comes back from the background.
 */
public class WHTApplication extends WDTBaseApplication {

    private OkHttpClient httpClient;

    /**
     * Set while the main screen is up. Screens of the app that are opened from it (and outside
     * screens such as the camera or a share) clear it, so coming back from them is no return
     * from the background.
     */
    private boolean refreshOnResume = false;
    private boolean twitterLoggedIn = false;

    public static WHTApplication getInstance() {
        return (WHTApplication) WDTBaseApplication.getInstance();
    }

    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    public void setRefreshOnResume(boolean refreshOnResume) {
        this.refreshOnResume = refreshOnResume;
    }

    public boolean shouldReloadInterface() {
        return refreshOnResume;
    }

    public void setTwitterLoggedIn(boolean loggedIn) {
        this.twitterLoggedIn = loggedIn;
    }
}
