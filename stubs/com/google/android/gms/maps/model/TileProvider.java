/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), whose map is drawn by
 * Google Play services, which is not here. Gives the tiles of a tile overlay.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {

    /** A tile with no image. */
    Tile NO_TILE = new Tile(-1, -1, null);

    /** Called off the main thread; null means "try again later". */
    Tile getTile(int x, int y, int zoom);
}
