package unnamed;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.dates.WDTDate;

import org.json.JSONObject;


/**
 * A storm report of the feed server's FEED_PATH, a JSON array of
 * {"type" (hail, wind, tornado, flood, ...), "title", "latitude", "longitude",
 *  "date" (ISO 8601, e.g. "2026-12-16T19:30:00Z")}.
 * Its marker image is the drawable "stormreport_" + type, if there is one.
 */
public class StormReport implements ClusterItem {

    public static final String FEED_PATH = "/stormreports.json";

    private final String type;
    private final String title;
    private final LatLng position;
    private final WDTDate date;

    public StormReport(JSONObject json) {
        type = json.optString("type");
        title = json.optString("title");
        position = new LatLng(json.optDouble("latitude"), json.optDouble("longitude"));
        date = WDTDate.parse(json.optString("date"), null);
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public WDTDate getDate() {
        return date;
    }

    public BitmapDescriptor getIcon() {
        int resId = ResourceUtil.getResId("stormreport_" + type);
        return resId != 0 ? BitmapDescriptorFactory.fromResource(resId) : null;
    }
}
