package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTCustomAlert;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Makes the ops overlay of the custom alerts: for each alert with an area, a polygon in the
 * alert's colour and a marker titled with the alert at the middle of the area.
 */
public class OverlayLoader {

    /** Told on the main thread with the shapes (each with its alert), every overlay, and the alerts. */
    public interface Callback {
        void onOverlaysLoaded(HashMap<PolygonOptions, OverlayInfo> polygons, HashMap<MarkerOptions, OverlayInfo> markers,
                              ArrayList<OverlayInfo> overlays, ArrayList<WDTCustomAlert> alerts);
    }

    private OverlayLoader() {
    }

    /** Uses the alerts the repository last loaded (getInstance() loads them again). */
    public static void load(AlertRepository repository, final Callback callback) {
        final ArrayList<WDTCustomAlert> alerts = AlertRepository.getAlerts();
        final HashMap<PolygonOptions, OverlayInfo> polygons = new HashMap<PolygonOptions, OverlayInfo>();
        final HashMap<MarkerOptions, OverlayInfo> markers = new HashMap<MarkerOptions, OverlayInfo>();
        final ArrayList<OverlayInfo> overlays = new ArrayList<OverlayInfo>();

        for (WDTCustomAlert alert : alerts) {
            if (alert.getPolygon().isEmpty()) {
                continue;
            }
            OverlayInfo info = new OverlayInfo(alert.getIdentifier(), alert.getTypeCode());
            overlays.add(info);
            polygons.put(new PolygonOptions().addAll(alert.getPolygon()).strokeColor(alert.getColor()), info);
            LatLng middle = alert.getBounds().getCenter();
            markers.put(new MarkerOptions().position(middle).title(alert.getTitle()), info);
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onOverlaysLoaded(polygons, markers, overlays, alerts);
            }
        });
    }
}
