package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.valteno.android.common.feeds.datamodel.locationalert.WDTCustomAlert;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * All current custom alerts, whose areas the maps draw. Read from feedServerUrl +
 * /alerts/custom.json: {"alerts":[ WDTCustomAlert JSON, ... ]}. Each getInstance() call reloads
 * it in the background; the list is replaced when the answer arrives.
 */
public class AlertRepository {

    private static AlertRepository instance;

    private ArrayList<WDTCustomAlert> alerts = new ArrayList<>();

    private AlertRepository() {
    }

    public static synchronized AlertRepository getInstance() {
        if (instance == null) {
            instance = new AlertRepository();
        }
        instance.load();
        return instance;
    }

    /** The alerts of the last load (empty before one arrived). */
    public static synchronized ArrayList<WDTCustomAlert> getAlerts() {
        return instance == null ? new ArrayList<WDTCustomAlert>() : new ArrayList<>(instance.alerts);
    }

    private void load() {
        final String url = FeedClient.url("/alerts/custom.json");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<WDTCustomAlert> loaded = parse(url);
                if (loaded != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (AlertRepository.class) {
                                alerts = loaded;
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /** The alerts at the URL, or null on any failure. */
    private static ArrayList<WDTCustomAlert> parse(String url) {
        try {
            JSONArray list = new JSONObject(FeedClient.read(url)).getJSONArray("alerts");
            ArrayList<WDTCustomAlert> result = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                result.add(new WDTCustomAlert(list.getJSONObject(i)));
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
