package unnamed;

import android.support.v4.app.Fragment;

/**
 * Makes the app's fragments from their simple class names, e.g. "WHTMapFragment".
 */
public final class FragmentFactory {

    /** The packages that hold the app's fragments and interfaces. */
    private static final String[] PACKAGES = {
            "com.valteno.android.whitelabel.interfaces",
            "com.valteno.android.whitelabel.interfaces.sidebar",
            "com.valteno.android.whitelabel.fragments.createPostcard",
            "com.valteno.android.whitelabel.fragments.location",
            "com.valteno.android.whitelabel.fragments.location.alert",
            "com.valteno.android.whitelabel.fragments.location.audioForecast",
            "com.valteno.android.whitelabel.fragments.location.customAlert",
            "com.valteno.android.whitelabel.fragments.location.forecast",
            "com.valteno.android.whitelabel.fragments.location.heavyRain",
            "com.valteno.android.whitelabel.fragments.location.lightning",
            "com.valteno.android.whitelabel.fragments.location.tropical",
            "com.valteno.android.whitelabel.fragments.map",
            "com.valteno.android.whitelabel.fragments.media",
            "com.valteno.android.whitelabel.fragments.media.subfragments",
            "com.valteno.android.whitelabel.fragments.mediaViewer",
            "com.valteno.android.whitelabel.fragments.settings",
            "com.valteno.android.whitelabel.fragments.social",
            "com.valteno.android.whitelabel.fragments.social.tabs",
            "com.valteno.android.whitelabel.fragments.support",
            "com.valteno.android.whitelabel.fragments.web",
            "com.valteno.android.whitelabel.store",
            "unnamed"
    };

    private FragmentFactory() {
    }

    /**
     * The fragment class of that simple name, or null when the app has none.
     */
    public static Class<? extends Fragment> findClass(String name) {
        for (String pkg : PACKAGES) {
            try {
                Class<?> cls = Class.forName(pkg + "." + name);
                if (Fragment.class.isAssignableFrom(cls)) {
                    return cls.asSubclass(Fragment.class);
                }
            } catch (ClassNotFoundException e) {
                // not in this package
            }
        }
        return null;
    }

    /**
     * A new fragment of the class of that simple name, or null when there is none or it cannot
     * be made.
     */
    public static Fragment createInstance(String name) {
        Class<? extends Fragment> cls = findClass(name);
        if (cls == null) {
            return null;
        }
        try {
            return cls.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            return null;
        }
    }
}
