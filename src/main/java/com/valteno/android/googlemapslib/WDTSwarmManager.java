package com.valteno.android.googlemapslib;

import com.google.android.gms.maps.MapView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.AppConfig;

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

    /** The full URL of a feed server path. */
    public static String url(String path) {
        return AppConfig.getInstance().getString("feedServerUrl") + path;
    }

    /** Reads a feed server path (off the main thread); an answer other than 200 throws. */
    public static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(path + ": HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
