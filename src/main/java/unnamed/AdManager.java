package unnamed;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

/**
 * Stand-in for the ad network, which is not here: a feature's ad slot shows a plain banner naming
 * the configured ad unit instead of a served ad.
 */
public final class AdManager {

    private static AdManager instance;

    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Fills the fragment's ad container (by id) from the ad config; does nothing when the
     * fragment has no view or no such container.
     */
    public void load(Activity activity, Fragment fragment, int containerId, Map<String, Object> ads) {
        View root = fragment.getView();
        View container = root != null ? root.findViewById(containerId) : null;
        if (activity == null || !(container instanceof ViewGroup)) {
            return;
        }
        Object unit = ads.get("unitId");
        TextView banner = new TextView(activity);
        banner.setGravity(Gravity.CENTER);
        banner.setText(unit != null ? "Ad: " + unit : "Ad");
        ViewGroup slot = (ViewGroup) container;
        slot.removeAllViews();
        slot.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
