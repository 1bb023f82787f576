package com.valteno.android.whitelabel.fragments.settings;

import com.valteno.android.whitelabel.WHTMainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import testsupport.TestSupport;

/** What the settings tests share beyond TestSupport: the settings screen, the stub server's content. */
public final class Screens extends TestSupport {

    private Screens() {
    }

    /** The settings screen, as the location list footer's Settings button opens it. */
    public static WHTSettingsFragment openSettings(WHTMainActivity main) {
        main.showSettingsScreen();
        return fragment(main, WHTSettingsFragment.class);
    }

    /** What the stub server holds at the path (null for none), read as any client would. */
    public static String serverGet(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + FEED_PORT + path).openConnection();
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
