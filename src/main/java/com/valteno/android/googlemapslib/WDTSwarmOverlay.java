/*
 * Shows nothing until the map view hands over its map: the map-ready callback reads the frame
 * lists on a worker thread, then addFrames puts the chosen frames on the map hidden, on the main
 * thread. fetchTiles then gets one tile per frame on another worker thread, posting progress back
 * for each. After the last frame is fetched, loaded becomes true and setAnimating shows the latest
 * frame and may start the nextFrame loop. The frames list and the map are only changed on the main
 * thread. The removed flag is checked in each posted step and in the fetch loop, so remove stops
 * anything still queued.
 */
package com.valteno.android.googlemapslib;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.valteno.android.common.dates.WDTDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import unnamed.FeedClient;

/**
 * The frames of a weather layer as tile overlays on a map, one shown at a time: the latest, or
 * each in turn while animating. The feed server gives, at /swarm/LAYER/frames.json, the frames of
 * a layer (base layer "radar", "clouds", or a product), oldest first:
 *   [{"time": 1765915200 (seconds, UTC), "tiles": "/swarm/radar/1765915200/{z}/{x}/{y}.png"}, ...]
 * and the tiles (PNG) at those paths. A product's latest frame lies over the base layer.
 * Loading a frame fetches its tile at the camera's centre; progress goes to the listener.
 */
public class WDTSwarmOverlay {

    /** Time each frame shows while animating; the latest stays three times as long. */
    static final long FRAME_MILLIS = 500;

    private static final String NO_PRODUCT = "overlaynone";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final WDTSwarmOverlayListener listener;
    private final String productId;
    private final String baseLayer;

    private GoogleMap map;
    private CameraPosition camera;
    /**
     * Read only by addFrames, so a change after the frames are added has no effect on the frames
     * already placed.
     */
    private int frameCount = 6;
    private boolean animating;
    private float opacity = 1.0f;
    private boolean removed;

    private final List<Frame> frames = new ArrayList<Frame>();
    private TileOverlay productTiles;
    private boolean loaded;
    /**
     * -1 means no frame shown yet; showFrame ignores it, and nextFrame starting from it moves to
     * frame 0.
     */
    private int shownFrame = -1;

    /** One time of the layer. */
    private static class Frame {
        final long timeMillis;
        final String tiles;
        TileOverlay overlay;

        Frame(JSONObject json) throws JSONException {
            // The feed gives seconds, so 1765915200 becomes 1765915200000 ms.
            timeMillis = json.getLong("time") * WDTDate.MILLIS_PER_SECOND;
            tiles = json.getString("tiles");
        }
    }

    WDTSwarmOverlay(MapView mapView, WDTSwarmOverlayListener listener, String productId, String baseLayer) {
        this.listener = listener;
        this.productId = productId;
        this.baseLayer = baseLayer;
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    camera = googleMap.getCameraPosition();
                    load();
                }
            });
        }
    }

    /** The map it is drawn on; null until the map is ready. */
    public GoogleMap getMap() {
        return map;
    }

    /** How many of the latest frames are used. */
    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
        // Dropping any pending step first keeps repeated calls from running two animation loops at
        // once.
        mainHandler.removeCallbacks(nextFrame);
        if (loaded) {
            // With no frames this index is -1 and showFrame does nothing; in that case fetchTiles
            // posts nothing, so loaded also stays false.
            showFrame(frames.size() - 1);
            if (animating && frames.size() > 1) {
                // The latest frame is held for 3 × 500 = 1500 ms before the first step.
                mainHandler.postDelayed(nextFrame, 3 * FRAME_MILLIS);
            }
        }
    }

    /** 1 is opaque. */
    public void setOpacity(float opacity) {
        this.opacity = opacity;
        for (Frame frame : frames) {
            if (frame.overlay != null) {
                // Transparency is the inverse of opacity, so an opacity of 0.75 sets 0.25.
                frame.overlay.setTransparency(1.0f - opacity);
            }
        }
        if (productTiles != null) {
            productTiles.setTransparency(1.0f - opacity);
        }
    }

    /** Later frame loads fetch the tiles of this view. */
    public void onCameraChanged(CameraPosition cameraPosition) {
        camera = cameraPosition;
    }

    /** Takes its tiles off the map and stops; a load under way is dropped. */
    public void remove() {
        // Also ends the tile fetch loop and makes the posted addFrames, onFrameLoaded and error
        // steps return early.
        removed = true;
        mainHandler.removeCallbacks(nextFrame);
        for (Frame frame : frames) {
            if (frame.overlay != null) {
                frame.overlay.remove();
            }
        }
        if (productTiles != null) {
            productTiles.remove();
        }
    }

    private void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Frame> loadedFrames;
                Frame product = null;
                try {
                    // A failure here ends the load with an error; a failure reading the product's
                    // frames, below, is ignored.
                    loadedFrames = readFrames(baseLayer);
                } catch (final IOException | JSONException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!removed && listener != null) {
                                listener.onOverlayError("No frames for " + baseLayer + ": " + e.getMessage());
                            }
                        }
                    });
                    return;
                }
                if (productId != null && !NO_PRODUCT.equals(productId)) {
                    try {
                        List<Frame> productFrames = readFrames(productId);
                        // Only the product's latest frame is used, and an empty list counts as no
                        // product.
                        product = productFrames.isEmpty() ? null : productFrames.get(productFrames.size() - 1);
                    } catch (IOException | JSONException e) {
                        // the product has no tiles: the base layer shows alone
                    }
                }
                final Frame productFrame = product;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Tile overlays are added on the main thread, as the Google Maps API
                        // requires.
                        addFrames(loadedFrames, productFrame);
                    }
                });
            }
        }, "SwarmOverlay").start();
    }

    private static List<Frame> readFrames(String layer) throws IOException, JSONException {
        JSONArray array = new JSONArray(FeedClient.get("/swarm/" + layer + "/frames.json"));
        List<Frame> list = new ArrayList<Frame>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new Frame(array.getJSONObject(i)));
        }
        return list;
    }

    /** Puts the latest frameCount frames on the map (hidden) and fetches their tiles in turn. */
    private void addFrames(List<Frame> loadedFrames, Frame product) {
        if (removed || map == null) {
            return;
        }
        // Keeps the last frameCount frames: with 10 frames and frameCount 6 it takes indices 4 to
        // 9. With fewer frames than frameCount it takes all of them.
        frames.addAll(loadedFrames.subList(Math.max(0, loadedFrames.size() - frameCount), loadedFrames.size()));
        for (Frame frame : frames) {
            // Each frame starts hidden; showFrame later makes exactly one of them visible.
            frame.overlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new Tiles(frame.tiles))
                    .visible(false).transparency(1.0f - opacity));
        }
        if (product != null) {
            // The product overlay is not hidden and takes no part in the animation.
            productTiles = map.addTileOverlay(new TileOverlayOptions().tileProvider(new Tiles(product.tiles))
                    .transparency(1.0f - opacity));
        }
        if (listener != null) {
            listener.onLoadingProgress(0, frames.size());
        }
        fetchTiles();
    }

    private void fetchTiles() {
        // Copied so the worker thread walks a list that the main thread cannot change under it.
        final List<Frame> toFetch = new ArrayList<Frame>(frames);
        // The camera is read once here, so a camera change during the fetch does not move it.
        final LatLng center = camera.target;
        final int zoom = (int) camera.zoom;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Web Mercator tile numbering. At zoom 2, n = 4, and the centre (0, 0) gives x =
                // floor(180 / 360 × 4) = 2; with sin = 0 the log is 0, so y = floor(0.5 × 4) = 2.
                int n = (int) Math.pow(2, zoom);
                int x = (int) Math.floor((center.longitude + 180.0) / 360.0 * n);
                double sin = Math.sin(Math.toRadians(center.latitude));
                int y = (int) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * n);
                for (int i = 0; i < toFetch.size() && !removed; i++) {
                    // Longitude 180 gives x = n, and the minimum brings it back to n - 1. getTile
                    // downloads the tile synchronously, and its result is not kept.
                    toFetch.get(i).overlay.getTileProvider().getTile(Math.min(x, n - 1), Math.min(y, n - 1), zoom);
                    // Progress counts from 1, so the last post carries progress equal to max.
                    final int progress = i + 1;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onFrameLoaded(progress, toFetch.size());
                        }
                    });
                }
            }
        }, "SwarmTiles").start();
    }

    private void onFrameLoaded(int progress, int max) {
        if (removed) {
            return;
        }
        if (listener != null) {
            listener.onLoadingProgress(progress, max);
        }
        // Only the last frame's post gets here; passing the current animating flag shows the
        // latest frame and restarts the loop if it is on.
        if (progress == max) {
            loaded = true;
            setAnimating(animating);
        }
    }

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            // Wraps around: with 6 frames, frame 5 is followed by frame 0, and frame 5, the
            // latest, is held three times as long.
            int next = (shownFrame + 1) % frames.size();
            showFrame(next);
            mainHandler.postDelayed(this, next == frames.size() - 1 ? 3 * FRAME_MILLIS : FRAME_MILLIS);
        }
    };

    private void showFrame(int index) {
        if (index < 0) {
            return;
        }
        for (int i = 0; i < frames.size(); i++) {
            frames.get(i).overlay.setVisible(i == index);
        }
        shownFrame = index;
        if (listener != null) {
            // The calendar uses the device's default time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(frames.get(index).timeMillis);
            listener.onFrameTimeChanged(calendar);
        }
    }

    /** The tiles of one frame on the feed server. */
    private static class Tiles extends UrlTileProvider {
        private final String template;

        Tiles(String template) {
            // Tiles are 256 × 256 pixels.
            super(256, 256);
            this.template = template;
        }

        @Override
        public URL getTileUrl(int x, int y, int zoom) {
            try {
                // For a template ending in {z}/{x}/{y}.png, zoom 2, x 2 and y 1 give the path
                // 2/2/1.png, which FeedClient.url then turns into the request URL.
                return new URL(FeedClient.url(template.replace("{z}", String.valueOf(zoom))
                        .replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y))));
            } catch (MalformedURLException e) {
                // UrlTileProvider treats a null URL as no tile for that spot.
                return null;
            }
        }
    }
}
