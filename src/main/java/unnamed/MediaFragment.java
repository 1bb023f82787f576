/*
 * Base for fragments that show one media item described by a FeatureParams config, with analytics
 * and ads. The config travels in the fragment arguments under "mediaConfig". applyMediaConfig
 * stores it there, copies it into the mediaConfig field, then calls the onConfigLoaded hook.
 * onSaveInstanceState and onActivityCreated carry the field across recreation. Getters such as
 * getTitle read the field and fall back to the arguments when it is null. onResume sends analytics
 * events and onStart requests ads, each gated by flags that disableTracking and disableAll clear.
 */
package unnamed;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.fragmentv4.BaseFragment;
import com.valteno.android.whitelabel.gui.Overlay;

import java.io.Serializable;
import java.util.Map;

public abstract class MediaFragment extends BaseFragment {

    protected MediaListener listener;

    /**
     * Both flags start on, and nothing in this class sets them back to true.
     */
    private boolean trackingEnabled = true;
    private boolean adsEnabled = true;

    protected FeatureParams mediaConfig;

    private Overlay overlay;

    // Static Methods, for passing config to fragment
    // -------------------------------------------------------------

    private static void putMediaConfig(Fragment fragment, FeatureParams config) {
        // Existing arguments are reused so their other keys survive; a null fragment or config
        // leaves them untouched.
        if (fragment != null && config != null) {
            Bundle args = fragment.getArguments();
            if (args == null) {
                args = new Bundle();
            }
            args.putSerializable("mediaConfig", config);
            fragment.setArguments(args);
        }
    }

    private static String getMediaConfigValue(Fragment fragment, String key) {

        String value = null;
        Bundle args = fragment.getArguments();
        if (args != null) {
            Serializable serial = args.getSerializable("mediaConfig");
            if (serial != null) {
                // The unchecked cast requires the stored object to be a Map<String, Object>, which
                // is then wrapped in a new FeatureParams.
                FeatureParams config = new FeatureParams((Map<String, Object>) serial);
                value = (String) config.get(key);
            }
        }
        return value;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveMediaConfig(outState);
    }

    protected void saveMediaConfig(Bundle outState) {
        if (outState != null) {
            outState.putSerializable("mediaConfig", mediaConfig);
        }
    }

    protected void restoreMediaConfig(Bundle savedInstanceState) {
        // Only an empty field is filled, so a config applied before onActivityCreated is not
        // replaced by the saved copy.
        if (savedInstanceState != null && mediaConfig == null) {
            Serializable serial = savedInstanceState.getSerializable("mediaConfig");
            if (serial != null) {
                mediaConfig = new FeatureParams((Map<String, Object>) serial);
            }
        }
    }

    // Other useful methods
    // -------------------------------------------------------------

    @Override
    public void onStart() {
        super.onStart();
        loadAds();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both event names fire on every resume, not only the first, unless tracking is disabled.
        trackEvent("appear");
        trackEvent("appearEvent");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lets a recreated fragment regain the config saved in onSaveInstanceState even if
        // applyMediaConfig is not called again.
        restoreMediaConfig(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    public abstract String getMediaType();

    public void setListener(MediaListener listener) {
        this.listener = listener;
    }

    public MediaListener getListener() {
        return listener;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public void disableTracking() {
        trackingEnabled = false;
    }

    /**
     * Clears both tracking and ads; disableTracking alone leaves ads on.
     */
    public void disableAll() {
        disableTracking();
        adsEnabled = false;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public String getTitle() {
        return getConfigValue("title");
    }

    public String getImage() {
        return getConfigValue("image");
    }

    public String getMediaClass() {
        return getConfigValue("class");
    }

    /**
     * The order matters: the config must be in the arguments before loadMediaConfig reads them,
     * and onConfigLoaded sees the new field. A null config stores nothing, so the field comes from
     * existing arguments or the defaults.
     */
    public void applyMediaConfig(FeatureParams config) {

        putMediaConfig(this, config);
        loadMediaConfig();
        onConfigLoaded();
    }

    private void loadMediaConfig() {

        Bundle args = getArguments();
        // With arguments but no "mediaConfig" entry, the field keeps its previous value and the
        // defaults are not consulted.
        if (args != null) {

            Serializable serial = args.getSerializable("mediaConfig");
            if (serial != null) {
                mediaConfig = new FeatureParams((Map<String, Object>) serial);
            }
        } else { // use default media config for this media type
            // Defaults are looked up in the app-wide FeatureParams by the subclass's
            // getMediaType().
            String type = getMediaType();
            FeatureParams features = AppConfig.getInstance().getFeatureParams();
            if (features != null) {
                mediaConfig = features.getParams(type);
            }
        }

        // hand the loaded config to the event tracker
        if (mediaConfig != null) {
            EventTracker.getInstance().track(mediaConfig.getData());
        }
    }

    /**
     * Hook for subclasses, called after applyMediaConfig has set mediaConfig; it does nothing by
     * default.
     */
    protected void onConfigLoaded() {
    }

    public FeatureParams getMediaConfig() {
        return mediaConfig;
    }

    public PushMessage getMediaRequest() {
        return (mediaConfig == null) ? null : mediaConfig.getData();
    }

    public void setConfig(FeatureParams config) {
        this.mediaConfig = config;
    }

    /**
     * Expects mediaConfig to be non-null; trackEvent and trackEventWithData check this before
     * calling.
     */
    public PushMessage getAnalytics() {
        return mediaConfig.getPushMessage("analytics");
    }

    public void trackEvent(String eventType) {

        // Sends only when a config exists, tracking is on, and the config has an "analytics"
        // entry.
        if (mediaConfig != null && trackingEnabled) {
            PushMessage push = getAnalytics();
            if (push != null) {
                EventTracker.getInstance().track(eventType, push, null);
            }
        }
    }

    public void trackEventWithData(String eventType, PushMessage push) {

        if (mediaConfig != null && trackingEnabled) {
            PushMessage analytics = getAnalytics();
            if (analytics != null) {
                // The config's analytics go as the second argument and the caller's data as the
                // third.
                EventTracker.getInstance().track(eventType, analytics, push);
            }
        }
    }

    public String getConfigValue(String key) {

        FeatureParams config = getMediaConfig();
        // The field wins; the fragment arguments are read directly only when it is null.
        return (config != null) ? (String) config.get(key) : getMediaConfigValue(this, key);
    }

    public String appendTitle(String prefix) {

        String title = getTitle();
        // A null title yields just the prefix, e.g. prefix "Now: " gives "Now: ".
        return String.format("%s%s", prefix, (title == null) ? "" : title);
    }

    public void loadAds() {
        // isPremium holds the negation of AppConfig2's premium flag, so ads load only when the app
        // is not premium.
        boolean isPremium = !AppConfig2.getInstance().isPremium();
        FeatureParams config = getMediaConfig();
        if (config != null && isPremium && adsEnabled) {
            // The "ads" entry must be a Map; AdManager receives it along with this fragment and
            // the adViewLayout container id.
            Map<String, Object> ads = (Map<String, Object>) config.get("ads");
            if (ads != null) {
                AdManager.getInstance().load(getActivity(), this, R.id.adViewLayout, ads);
            }
        }
    }
}
