package unnamed;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Helpers for the maps of the detail screens.
 */
public final class MapUtils {

    private MapUtils() {
    }

    /** True for bounds with two different corners. */
    public static boolean isValid(LatLngBounds bounds) {
        return bounds != null && bounds.southwest != null && bounds.northeast != null
                && !(bounds.southwest.latitude == bounds.northeast.latitude
                && bounds.southwest.longitude == bounds.northeast.longitude);
    }

    /** A detail map: no zoom buttons and no map toolbar. */
    public static void setupMap(GoogleMap map) {
        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setMapToolbarEnabled(false);
    }

    /** Takes the circle off its map; null does nothing. */
    public static void removeCircle(Circle circle) {
        if (circle != null) {
            circle.remove();
        }
    }

    /**
     * Replaces the old circle (may be null) by a circle of the radius in meters around the center,
     * and returns the new one.
     */
    public static Circle addRangeCircle(GoogleMap map, Circle oldCircle, LatLng center, double radius, int fillColor, int strokeColor) {
        removeCircle(oldCircle);
        return map.addCircle(new CircleOptions().center(center).radius(radius).fillColor(fillColor).strokeColor(strokeColor));
    }
}
