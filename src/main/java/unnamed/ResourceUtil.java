package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.valteno.android.common.application.WDTBaseApplication;

/**
 * The app's resources, by id or by name.
 */
public final class ResourceUtil {

    private ResourceUtil() {
    }

    private static Context context() {
        return WDTBaseApplication.getInstance();
    }

    public static String getString(int resId) {
        return context().getString(resId);
    }

    /** The string resource of that name; throws Resources.NotFoundException when there is none. */
    public static String getString(String name) {
        int resId = getIdentifier(name, "string");
        if (resId == 0) {
            throw new Resources.NotFoundException("String resource " + name);
        }
        return context().getString(resId);
    }

    /** The string resource named by the code, or the code itself when there is none. */
    public static String getLabel(String code) {
        int resId = code != null ? getIdentifier(code, "string") : 0;
        return resId != 0 ? context().getString(resId) : code;
    }

    public static String[] getStringArray(int resId) {
        return context().getResources().getStringArray(resId);
    }

    public static TypedArray getTypedArray(int resId) {
        return context().getResources().obtainTypedArray(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(context(), resId);
    }

    /** The drawable, or null for id 0. */
    public static Drawable getDrawable(int resId) {
        return resId != 0 ? ContextCompat.getDrawable(context(), resId) : null;
    }

    /** The id of the resource of that name and type (e.g. "drawable", "layout"), or 0. */
    public static int getIdentifier(String name, String type) {
        Context context = context();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The id of the drawable of that name, or null when there is none. */
    public static Integer getResourceId(String name) {
        int resId = name != null ? getIdentifier(name, "drawable") : 0;
        return resId != 0 ? Integer.valueOf(resId) : null;
    }

    /** The id of the drawable of that name, or 0. */
    public static int getResId(String name) {
        return getIdentifier(name, "drawable");
    }
}
