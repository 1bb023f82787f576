package unnamed;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts the clusters on the map: a cluster marker for a cluster that renders as one, else a marker
 * for each of its items. Subclasses choose the icons and when a cluster renders as one.
 */
public class ClusterRendererBase<T extends ClusterItem> {

    /** Clusters smaller than this show their items. */
    private static final int MIN_CLUSTER_SIZE = 4;

    private final ClusterManager<T> clusterManager;
    private final Map<Marker, Cluster<T>> markerClusters = new HashMap<Marker, Cluster<T>>();
    private final Map<Marker, T> markerItems = new HashMap<Marker, T>();

    public ClusterRendererBase(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    /** The cluster shown by this marker, or null. */
    public Cluster<T> getClusterFromMarker(Marker marker) {
        return markerClusters.get(marker);
    }

    /** The item shown by this marker, or null. */
    public T getItemFromMarker(Marker marker) {
        return markerItems.get(marker);
    }

    /** Replaces the markers with ones for these clusters. */
    void onClustersChanged(List<Cluster<T>> clusters) {
        clusterManager.getClusterMarkers().clear();
        clusterManager.getItemMarkers().clear();
        markerClusters.clear();
        markerItems.clear();

        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                markerClusters.put(clusterManager.getClusterMarkers().addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    markerItems.put(clusterManager.getItemMarkers().addMarker(options), item);
                }
            }
        }
    }
}
