/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), whose map is drawn by
 * Google Play services, which is not here. Makes camera moves.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                return position;
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        });
    }

    /**
     * Centres the box and takes the largest zoom at which it fits in the map view, less the
     * padding (pixels) on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                // With an unsized view the width is taken as 1 pixel and a zoom is still worked
                // out. The real map throws IllegalStateException for this update until the map has
                // been laid out.
                double width = Math.max(1, map.getViewWidth() - 2 * padding);
                double height = Math.max(1, map.getViewHeight() - 2 * padding);
                double spanX = GoogleMap.mercatorX(bounds.northeast.longitude) - GoogleMap.mercatorX(bounds.southwest.longitude);
                if (spanX < 0) {
                    spanX += 1.0;
                }
                double spanY = GoogleMap.mercatorY(bounds.southwest.latitude) - GoogleMap.mercatorY(bounds.northeast.latitude);
                double tile = GoogleMap.TILE_DP * map.getDensity();
                double zoomX = spanX > 0 ? log2(width / (tile * spanX)) : GoogleMap.MAX_ZOOM;
                double zoomY = spanY > 0 ? log2(height / (tile * spanY)) : GoogleMap.MAX_ZOOM;
                double centerY = (GoogleMap.mercatorY(bounds.southwest.latitude) + GoogleMap.mercatorY(bounds.northeast.latitude)) / 2;
                LatLng center = new LatLng(GoogleMap.latitudeOf(centerY), bounds.getCenter().longitude);
                return new CameraPosition(center, (float) Math.min(zoomX, zoomY), 0, 0);
            }
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
