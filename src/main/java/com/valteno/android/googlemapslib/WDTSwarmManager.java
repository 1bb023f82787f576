package com.valteno.android.googlemapslib;

import com.google.android.gms.maps.MapView;

import java.lang.ref.WeakReference;

/**
 * Makes the weather tile overlays (swarm overlays) of the map view last attached. Their frames
 * and tiles come from the feed server (see WDTSwarmOverlay).
 */
public class WDTSwarmManager {

    private static WDTSwarmManager instance;

    private WeakReference<MapView> mapViewRef = new WeakReference<MapView>(null);
    private WDTSwarmOverlayListener listener;

    public static synchronized WDTSwarmManager getInstance() {
        if (instance == null) {
            instance = new WDTSwarmManager();
        }
        return instance;
    }

    /** Overlays made from now on go on this map view and tell this listener (may be null). */
    public void attachMapView(MapView mapView, WDTSwarmOverlayListener listener) {
        this.mapViewRef = new WeakReference<MapView>(mapView);
        this.listener = listener;
    }

    /**
     * An overlay of the base layer's frames (radar, clouds) with the latest frame of the product
     * on top ("overlaynone": no product). It starts loading at once.
     */
    public WDTSwarmOverlay createOverlay(String productId, String baseLayer) {
        return new WDTSwarmOverlay(mapViewRef.get(), listener, productId, baseLayer);
    }
}
