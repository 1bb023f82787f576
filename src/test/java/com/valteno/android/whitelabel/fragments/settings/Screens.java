package com.valteno.android.whitelabel.fragments.settings;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valteno.android.whitelabel.WHTMainActivity;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import testsupport.TestSupport;

/** What the settings, support, store and web tests share: the main screen, its fragments and rows, the stub server. */
public final class Screens {

    private Screens() {
    }

    /** The main screen with the config's (tab) interface. */
    public static WHTMainActivity startApp() {
        WHTMainActivity main = Robolectric.buildActivity(WHTMainActivity.class).setup().visible().get();
        TestSupport.waitFor(() -> true);
        return main;
    }

    /** The settings screen, as the location list footer's Settings button opens it. */
    public static WHTSettingsFragment openSettings(WHTMainActivity main) {
        main.showSettingsScreen();
        return fragment(main, WHTSettingsFragment.class);
    }

    /** The first shown fragment of that class, once there is one. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        Object[] found = new Object[1];
        TestSupport.waitFor(() -> (found[0] = find(activity.getSupportFragmentManager().getFragments(), type)) != null
                && ((Fragment) found[0]).getView() != null);
        return type.cast(found[0]);
    }

    private static Object find(List<Fragment> fragments, Class<?> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f) && f.isAdded() && !f.isHidden()) {
                return f;
            }
            Object child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The first view of that class under root, once there is one. */
    public static <T extends View> T view(View root, Class<T> type) {
        Object[] found = new Object[1];
        TestSupport.waitFor(() -> (found[0] = findView(root, type)) != null);
        return type.cast(found[0]);
    }

    private static View findView(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static int rowOf(AdapterView<?> list, String text) {
        if (list.getAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The texts shown under the view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** What the stub server holds at the path (null for none), read as any client would. */
    public static String serverGet(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + TestSupport.FEED_PORT + path).openConnection();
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
