package unnamed;

import com.google.android.gms.maps.model.LatLng;

/**
 * Something the cluster manager places on the map.
 */
public interface ClusterItem {
    LatLng getPosition();
}
