/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), whose map is drawn by
 * Google Play services, which is not here. Relates the map view's pixels to the earth (Web
 * Mercator, 256 dp tiles, no tilt or bearing).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(GoogleMap map) {
        camera = map.getCameraPosition();
        width = map.getViewWidth();
        height = map.getViewHeight();
        worldSize = GoogleMap.TILE_DP * map.getDensity() * Math.pow(2, camera.zoom);
    }

    /** The corners of the map view; a view with no size has an empty region. */
    public VisibleRegion getVisibleRegion() {
        double x = GoogleMap.mercatorX(camera.target.longitude) * worldSize;
        double y = GoogleMap.mercatorY(camera.target.latitude) * worldSize;
        double west = (x - width / 2.0) / worldSize * 360.0 - 180.0;
        double east = (x + width / 2.0) / worldSize * 360.0 - 180.0;
        double north = GoogleMap.latitudeOf((y - height / 2.0) / worldSize);
        double south = GoogleMap.latitudeOf((y + height / 2.0) / worldSize);
        if (east - west >= 360.0) {
            west = -180.0;
            east = 179.999999;
        }
        LatLng nearLeft = new LatLng(south, west);
        LatLng nearRight = new LatLng(south, east);
        LatLng farLeft = new LatLng(north, west);
        LatLng farRight = new LatLng(north, east);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
