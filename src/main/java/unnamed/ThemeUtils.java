package unnamed;

import com.go.abclocal.kfsn.android.weather.R;

/**
 * Themes of the app's windows.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Theme of the app's dialogs. */
    public static int getDialogTheme() {
        return R.style.AppDialogTheme;
    }
}
