/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), whose map is drawn by
 * Google Play services, which is not here. A tile overlay kept on the stand-in map.
 */
package com.google.android.gms.maps.model;

public final class TileOverlay {

    private final Runnable onRemove;
    private final TileProvider tileProvider;
    private boolean visible;
    private float transparency;
    private boolean removed;

    /** onRemove takes it off its map. */
    public TileOverlay(TileOverlayOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        this.tileProvider = options.getTileProvider();
        this.visible = options.isVisible();
        this.transparency = options.getTransparency();
    }

    public void remove() {
        if (!removed) {
            removed = true;
            onRemove.run();
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** 0 is opaque, 1 is fully see-through. */
    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public float getTransparency() {
        return transparency;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
