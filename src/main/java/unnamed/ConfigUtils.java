package unnamed;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.valteno.android.common.application.WDTBaseApplication;

/**
 * Facts about the device's screen: its size, density, and whether it is a phone or a tablet.
 */
public final class ConfigUtils {

    private ConfigUtils() {
    }

    private static DisplayMetrics metrics() {
        return WDTBaseApplication.getInstance().getResources().getDisplayMetrics();
    }

    /** Density-independent pixels in screen pixels. */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics());
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /** A tablet: the screen's smallest width is 600 dp or more. */
    public static boolean isTablet() {
        return WDTBaseApplication.getInstance().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPhone() {
        return !isTablet();
    }

    /** Tablets show the full layouts, phones the compact ones. */
    public static boolean isFullLayout() {
        return isTablet();
    }

    /** On phones the current conditions panels take turns on a tap. */
    public static boolean isPanelToggleEnabled() {
        return isPhone();
    }
}
