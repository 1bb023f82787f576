/*
 * Checks through the system LocationManager whether the GPS or the network provider is switched
 * on; when no context is given, the application instance supplies it.
 */
package unnamed;

import android.content.Context;
import android.location.LocationManager;

import com.valteno.android.common.application.WDTBaseApplication;

/**
 * Whether the device can tell where it is.
 */
public final class LocationUtils {

    private LocationUtils() {
    }

    /** True when GPS or the network can give the device's position. */
    public static boolean isLocationServiceEnabled() {
        Context context = WDTBaseApplication.getInstance();
        // Either provider is enough; the network provider is asked only when GPS is off.
        return isGpsProviderEnabled(context) || isNetworkProviderEnabled(context);
    }

    public static boolean isGpsProviderEnabled(Context context) {
        return isEnabled(context, LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkProviderEnabled(Context context) {
        return isEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    private static boolean isEnabled(Context context, String provider) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as disabled rather than causing a null dereference.
        return manager != null && manager.isProviderEnabled(provider);
    }
}
