/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), whose map is drawn by
 * Google Play services, which is not here. A plain view coloured like its base map; its
 * GoogleMap keeps what the code puts on it. getMapAsync answers on the main looper.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {

    private static final String STATE_KEY = "com.google.android.gms.maps.MapView.camera";

    private final GoogleMapOptions options;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraPosition savedCamera;
    private GoogleMap map;

    public MapView(Context context) {
        this(context, (GoogleMapOptions) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.options = null;
        showMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        this.options = options;
        showMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /** Takes back the camera kept by onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState != null ? savedInstanceState.getDoubleArray(STATE_KEY) : null;
        if (camera != null) {
            savedCamera = new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2], 0, 0);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map != null) {
            CameraPosition camera = map.getCameraPosition();
            outState.putDoubleArray(STATE_KEY, new double[] {camera.target.latitude, camera.target.longitude, camera.zoom});
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(getMap());
            }
        });
    }

    private GoogleMap getMap() {
        if (map == null) {
            CameraPosition camera = savedCamera != null ? savedCamera : (options != null ? options.getCamera() : null);
            map = new GoogleMap(this, options, camera);
        }
        return map;
    }

    void showMapType(int mapType) {
        boolean imagery = mapType == GoogleMap.MAP_TYPE_SATELLITE || mapType == GoogleMap.MAP_TYPE_HYBRID;
        setBackgroundColor(imagery ? 0xFF3A4A32 : 0xFFE8E4D8);
    }

    /** Runs the task on the main looper once this view has been laid out with a size. */
    void whenLaidOut(final Runnable task) {
        if (getWidth() > 0 && getHeight() > 0) {
            mainHandler.post(task);
            return;
        }
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right > left && bottom > top) {
                    removeOnLayoutChangeListener(this);
                    mainHandler.post(task);
                }
            }
        });
    }
}
