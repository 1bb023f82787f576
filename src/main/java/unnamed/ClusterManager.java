/*
 * Holds a list of map items, groups them into clusters at the map's whole zoom level, and hands
 * the clusters to a renderer that puts markers into the two marker collections. addItems and
 * clearItems change only the list; markers follow on the next cluster() call. onCameraChange
 * clusters again only when the whole zoom level differs from the last clustering. Marker and
 * info-window clicks are looked up through the renderer's marker maps, cluster first and then
 * item, and passed to whichever listener is set.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Groups items that lie within 100 dp of one another at the map's zoom (whole levels) and has the
 * renderer show them. Set as the map's marker and info-window click listener, it passes a click
 * on one of its markers to the cluster or item listener.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface ClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface ItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface ClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface ItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    /** Cluster reach, in dp. */
    private static final double DISTANCE_DP = 100.0;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<T>();
    private final MarkerCollection clusterMarkers;
    private final MarkerCollection itemMarkers;
    private ClusterRendererBase<T> renderer;
    /**
     * -1 means not yet clustered; any real zoom differs from it, so the first onCameraChange
     * always clusters.
     */
    private int clusteredZoom = -1;

    private ClusterClickListener<T> clusterClickListener;
    private ItemClickListener<T> itemClickListener;
    private ClusterInfoWindowClickListener<T> clusterInfoWindowClickListener;
    private ItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        clusterMarkers = new MarkerCollection(map);
        itemMarkers = new MarkerCollection(map);
        // A renderer set later through setRenderer starts with empty marker maps, so clicks on
        // markers already shown are not found until cluster() runs again.
        renderer = new ClusterRendererBase<T>(context, map, this);
    }

    public void setRenderer(ClusterRendererBase<T> renderer) {
        this.renderer = renderer;
    }

    public MarkerCollection getClusterMarkers() {
        return clusterMarkers;
    }

    public MarkerCollection getItemMarkers() {
        return itemMarkers;
    }

    /** Asks the adapter of the collection that holds the marker. */
    public GoogleMap.InfoWindowAdapter getInfoWindowAdapter() {
        return new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                GoogleMap.InfoWindowAdapter adapter = adapterFor(marker);
                // Returning null lets the map fall back to its default info window.
                return adapter != null ? adapter.getInfoWindow(marker) : null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                GoogleMap.InfoWindowAdapter adapter = adapterFor(marker);
                return adapter != null ? adapter.getInfoContents(marker) : null;
            }
        };
    }

    private GoogleMap.InfoWindowAdapter adapterFor(Marker marker) {
        if (clusterMarkers.contains(marker)) {
            return clusterMarkers.getInfoWindowAdapter();
        }
        return itemMarkers.contains(marker) ? itemMarkers.getInfoWindowAdapter() : null;
    }

    public void setOnClusterClickListener(ClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(ItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(ClusterInfoWindowClickListener<T> listener) {
        clusterInfoWindowClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(ItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    public void clearItems() {
        items.clear();
    }

    /** Groups the items at the map's zoom and renders the groups. */
    public void cluster() {
        // The zoom is truncated, e.g. 12.7 becomes 12, so the clusters are built for the whole
        // level.
        clusteredZoom = (int) map.getCameraPosition().zoom;
        renderer.onClustersChanged(makeClusters(clusteredZoom));
    }

    /** Groups again when the zoom level changes. */
    public void onCameraChange(CameraPosition cameraPosition) {
        // Panning, or zooming within one level (12.2 to 12.9), keeps the current markers.
        if ((int) cameraPosition.zoom != clusteredZoom) {
            cluster();
        }
    }

    /**
     * Each item not yet taken starts a cluster with every free item within the reach (a square)
     * around it, in the items' order.
     */
    List<Cluster<T>> makeClusters(int zoom) {
        // x and y below lie in 0..1 across the world, so the reach is 100 over the world's width
        // at this zoom; at zoom 10 the width is 262144 and the reach is about 0.00038, roughly
        // 0.137 degrees of longitude.
        double worldSize = 256.0 * Math.pow(2, zoom);
        double reach = DISTANCE_DP / worldSize;
        List<Cluster<T>> clusters = new ArrayList<Cluster<T>>();
        // A copy, so items stays intact; each pass takes at least its seed out of free, so the
        // loop ends and every item lands in exactly one cluster.
        List<T> free = new ArrayList<T>(items);
        while (!free.isEmpty()) {
            // The first free item in list order seeds the cluster, and its position becomes the
            // cluster's position, so the result depends on the items' order.
            T first = free.remove(0);
            Cluster<T> cluster = new Cluster<T>(first.getPosition());
            cluster.add(first);
            double x = x(first.getPosition());
            double y = y(first.getPosition());
            for (int i = 0; i < free.size(); i++) {
                LatLng position = free.get(i).getPosition();
                // Distance is measured from the seed only, not chained: with A, B and C in a row
                // 0.7 reach apart, A takes B but not C, which starts its own cluster.
                if (Math.abs(x(position) - x) <= reach && Math.abs(y(position) - y) <= reach) {
                    // i-- makes the loop check the item that shifted into the freed slot.
                    cluster.add(free.remove(i--));
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private static double x(LatLng position) {
        // Longitude -180..180 maps linearly to 0..1, e.g. 0 degrees gives 0.5.
        return (position.longitude + 180.0) / 360.0;
    }

    private static double y(LatLng position) {
        double sin = Math.sin(Math.toRadians(position.latitude));
        // Mercator projection: the equator gives 0.5 and y shrinks toward 0 going north, so y
        // grows southward.
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getClusterFromMarker(marker);
        if (cluster != null) {
            // True only when a listener handles the click; false lets the map run its default
            // marker click behaviour.
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getItemFromMarker(marker);
        if (item != null) {
            return itemClickListener != null && itemClickListener.onClusterItemClick(item);
        }
        // The marker is in neither of the renderer's maps.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Cluster<T> cluster = renderer.getClusterFromMarker(marker);
        if (cluster != null) {
            if (clusterInfoWindowClickListener != null) {
                clusterInfoWindowClickListener.onClusterInfoWindowClick(cluster);
            }
            // Return here, so a cluster marker never reaches the item listener.
            return;
        }
        T item = renderer.getItemFromMarker(marker);
        if (item != null && itemInfoWindowClickListener != null) {
            itemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }

    /** Markers of one kind, with their own info-window adapter. */
    public static class MarkerCollection {

        private final GoogleMap map;
        private final List<Marker> markers = new ArrayList<Marker>();
        private GoogleMap.InfoWindowAdapter infoWindowAdapter;

        MarkerCollection(GoogleMap map) {
            this.map = map;
        }

        Marker addMarker(MarkerOptions options) {
            // The marker is recorded so that contains and clear can find it later.
            Marker marker = map.addMarker(options);
            markers.add(marker);
            return marker;
        }

        boolean contains(Marker marker) {
            return markers.contains(marker);
        }

        public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
            infoWindowAdapter = adapter;
        }

        public GoogleMap.InfoWindowAdapter getInfoWindowAdapter() {
            return infoWindowAdapter;
        }

        /** Takes its markers off the map. */
        public void clear() {
            // Each marker is taken off the map first; the list is then emptied so that contains no
            // longer matches them.
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }
    }
}
