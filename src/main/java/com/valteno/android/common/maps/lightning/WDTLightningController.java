package com.valteno.android.common.maps.lightning;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.googlemapslib.WDTSwarmOverlay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.DebugLog;
import unnamed.FeedClient;

/**
 * The lightning strikes layer over a swarm overlay's map. The feed server gives the strikes at
 * FEED_PATH, a JSON array of {"latitude", "longitude", "time" (seconds, UTC)}; strikes older than
 * the retain time are left out. They are loaded when the layer is enabled or given a clusterer,
 * and the clusterer draws them, again when the zoom level changes.
 */
public class WDTLightningController {

    public static final String FEED_PATH = "/lightning/strikes.json";

    /** Draws strikes on a map. */
    public interface StrikeClusterer {
        /** Replaces the strikes shown; below maxZoom near ones are grouped. */
        void showStrikes(GoogleMap map, List<LatLng> strikes, float zoom, int maxZoom);

        void clear();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int maxZoom = Integer.MAX_VALUE;
    private int maxRetainSeconds = 30 * 60;
    private StrikeClusterer clusterer;
    private WDTSwarmOverlay overlay;
    private boolean enabled;
    private List<LatLng> strikes;
    private int loads;

    public WDTLightningController(Context context) {
    }

    /** From this zoom level up every strike shows on its own. */
    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setMaxRetainSeconds(int maxRetainSeconds) {
        this.maxRetainSeconds = maxRetainSeconds;
    }

    /** The strikes go on the overlay's map through this clusterer (the last one's are cleared). */
    public void setClusterer(StrikeClusterer clusterer, WDTSwarmOverlay overlay) {
        if (this.clusterer != null) {
            this.clusterer.clear();
        }
        this.clusterer = clusterer;
        this.overlay = overlay;
        if (enabled) {
            load();
        }
    }

    public void setEnabled(boolean enabled) {
        boolean wasEnabled = this.enabled;
        this.enabled = enabled;
        if (enabled && !wasEnabled) {
            load();
        } else if (!enabled && clusterer != null) {
            clusterer.clear();
        }
    }

    public void onCameraChanged(CameraPosition cameraPosition) {
        show();
    }

    public void onLowMemory() {
        clearCache();
    }

    /** Forgets the strikes loaded. */
    public void clearCache() {
        strikes = null;
    }

    private void load() {
        final int load = ++loads;
        final long oldest = System.currentTimeMillis() / WDTDate.MILLIS_PER_SECOND - maxRetainSeconds;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<LatLng> loaded = new ArrayList<LatLng>();
                try {
                    JSONArray array = new JSONArray(FeedClient.get(FEED_PATH));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject strike = array.getJSONObject(i);
                        if (strike.getLong("time") >= oldest) {
                            loaded.add(new LatLng(strike.getDouble("latitude"), strike.getDouble("longitude")));
                        }
                    }
                } catch (IOException | JSONException e) {
                    DebugLog.log("Lightning strikes not loaded: " + e);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (load == loads) {
                            strikes = loaded;
                            show();
                        }
                    }
                });
            }
        }, "LightningStrikes").start();
    }

    private void show() {
        GoogleMap map = overlay != null ? overlay.getMap() : null;
        if (enabled && clusterer != null && map != null && strikes != null) {
            clusterer.showStrikes(map, strikes, map.getCameraPosition().zoom, maxZoom);
        }
    }
}
