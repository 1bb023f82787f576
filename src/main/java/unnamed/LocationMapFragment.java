/*
 * Shows one location on a Google map, with a marker titled by its name. newInstance stores the
 * location and an optional starting camera, and onCreate asks for the map asynchronously. Until
 * the map is ready, the setters only store the padding and click listener, which onMapReady then
 * applies. While there is no map, the zoom and camera position are worked out from the stored
 * location or starting camera. showLocation keeps a single marker by removing the previous one
 * before adding the new one.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valteno.android.common.location.WDTLocation;

/**
 * A small map of one location: centred on it with a marker bearing its name. Its location, top
 * padding and click listener may be set before the map is ready.
 */
public class LocationMapFragment extends SupportMapFragment {

    private static final float DEFAULT_ZOOM = 8f;

    private WDTLocation location;
    private CameraPosition initialPosition;
    private int topPadding;
    private GoogleMap.OnMapClickListener mapClickListener;
    private GoogleMap map;
    private Marker marker;

    /** The map starts at initialPosition, or at the location when that is null. */
    public static LocationMapFragment newInstance(WDTLocation location, CameraPosition initialPosition) {
        LocationMapFragment fragment = new LocationMapFragment();
        fragment.location = location;
        fragment.initialPosition = initialPosition;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // Applies the padding and listener stored before the map existed; setters called
                // later apply theirs directly.
                map.setPadding(0, topPadding, 0, 0);
                map.setOnMapClickListener(mapClickListener);
                if (initialPosition != null) {
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(initialPosition));
                }
                // With a starting camera, the marker is placed but the camera stays where that
                // position put it; without one, the camera centres on the location.
                showLocation(initialPosition == null);
            }
        });
    }

    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
        if (map != null) {
            map.setPadding(0, topPadding, 0, 0);
        }
    }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mapClickListener = listener;
        if (map != null) {
            map.setOnMapClickListener(listener);
        }
    }

    /** Moves the marker and the camera to the location. */
    public void setLocation(WDTLocation location) {
        this.location = location;
        showLocation(true);
    }

    public float getZoomLevel() {
        // Before the map is ready this falls back to DEFAULT_ZOOM (8); once it exists, the user's
        // current zoom is returned.
        return map != null ? map.getCameraPosition().zoom : DEFAULT_ZOOM;
    }

    public CameraPosition getCameraPosition() {
        if (map != null) {
            return map.getCameraPosition();
        }
        // Before the map is ready, a stored location wins over initialPosition and gives the
        // location at zoom 8; with neither, the result is null.
        return location != null ? new CameraPosition.Builder().target(location.getLatLng()).zoom(DEFAULT_ZOOM).build()
                : initialPosition;
    }

    private void showLocation(boolean moveCamera) {
        // Called before the map is ready or with no location, this does nothing; onMapReady calls
        // it again once the map exists.
        if (map == null || location == null) {
            return;
        }
        // Removing the old marker first keeps one marker when setLocation is called repeatedly.
        if (marker != null) {
            marker.remove();
        }
        marker = map.addMarker(new MarkerOptions().position(location.getLatLng()).title(location.getName()));
        if (moveCamera) {
            // Reuses the map's current zoom, so moving to another location keeps how far the user
            // had zoomed.
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(location.getLatLng()).zoom(getZoomLevel()).build()));
        }
    }
}
