/*
 * Builds the main screen's features from the configured feature groups and serves them by page
 * (group) and position (child). The constructor builds everything at once: each configured item
 * whose class name resolves to a WHT…Fragment is created, given merged parameters and wired to the
 * interface fragment as its listener. The index accessors return 0, null or "" for out-of-range
 * input instead of throwing. attachTo creates the interface fragment chosen by the configured
 * interface type, builds the model and adds the fragment under rootInterface; detach removes
 * whatever fragment sits there.
 */
package unnamed;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.whitelabel.gui.FeaturePosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the list of features backing the main screen. Groups the features
 * by page and provides access to them without exposing the underlying structure
 */
public final class FeaturePagerModel implements MainScreen {
    private Activity activity;
    private InterfaceFragment interfaceFragment;
    /**
     * A flat list of every created fragment in page order, alongside featuresByPage, which holds
     * one list per configured group.
     */
    private List<MediaFragment> features;
    private List<List<MediaFragment>> featuresByPage;

    public static int getLayoutId() {
        // For example, an interface type of "Pager" resolves the layout resource activity_pager.
        String id = String.format("activity_%s", AppConfig.getInstance().getInterfaceType().toLowerCase());
        return ResourceUtil.getIdentifier(id, "layout");
    }

    public FeaturePagerModel(Activity activity, InterfaceFragment intf) {
        this.activity = activity;
        this.interfaceFragment = intf;
        buildFeatures();
    }

    private void buildFeatures() {
        AppConfig config = AppConfig.getInstance();
        List<Object> itemObjectList = config.getFeatureGroups();
        FeatureParams globalFeatureParams = AppConfig.getInstance().getFeatureParams();
        List<MediaFragment> allFeatures = new ArrayList<>();
        List<List<MediaFragment>> featuresByGroup = new ArrayList<>(itemObjectList.size());

        for (int group = 0; group < itemObjectList.size(); group++) {
            // Each group's items list is cast to ArrayList, and each entry to FeatureParams; any
            // other type throws ClassCastException.
            ArrayList<?> items = (ArrayList) AppConfig.getInstance().getFeatureGroup(group).getList("items");
            List<MediaFragment> itemFragments = new ArrayList<>(items.size());

            for (int item = 0; item < items.size(); item++) {
                FeatureParams itemObject = (FeatureParams) items.get(item);
                String className = itemObject.containsKey("class") ? itemObject.get("class").toString() : null;
                // A class of "Radar" gives the fragment name WHTRadarFragment; items with no
                // class, an empty class, or a name the factory cannot create are skipped.
                String fragmentName = StringUtil.isNotEmpty(className) ? String.format("WHT%sFragment", className) : null;
                if (StringUtil.isNotEmpty(fragmentName)) {
                    MediaFragment fragment = (MediaFragment) FragmentFactory.createInstance(fragmentName);
                    if (fragment != null) {
                        FeatureParams featureParams = mergeParams(new FeatureParams(itemObject), globalFeatureParams, className);
                        fragment.applyMediaConfig(featureParams);
                        fragment.setListener(interfaceFragment);

                        // The position uses the item's index in the config, so after a skipped
                        // item it can differ from the fragment's child index in featuresByPage.
                        fragment.setOverlay(new FeaturePosition(group, item));

                        itemFragments.add(fragment);
                        allFeatures.add(fragment);
                    }
                }
            }

            // Each group gets a list even when it is empty, so page indices stay aligned with
            // config group indices and getGroupTitle.
            featuresByGroup.add(itemFragments);
        }

        features = allFeatures;
        featuresByPage = featuresByGroup;
    }

    // Global params registered for the feature's class take the feature's own params;
    // without them the feature's params are used as they are
    private FeatureParams mergeParams(FeatureParams featureParams, FeatureParams globalFeatureParams, String className) {
        // With no global params, or none for this class name, the item's own params are returned.
        FeatureParams childParams = globalFeatureParams != null? globalFeatureParams.getParams(className) : null;
        boolean hasChildParams = childParams != null;
        if (hasChildParams) {
            childParams.merge(featureParams);
        }

        return hasChildParams ? childParams : featureParams;
    }

    public InterfaceFragment getInterface() {
        return interfaceFragment;
    }

    /**
     * Every page lookup below goes through here, so counts and lookups always see the same list;
     * as written, it returns its argument unchanged.
     */
    List<MediaFragment> filterFeatures(List<MediaFragment> features) {
        return features;
    }

    @Override
    public int getGroupCount() {
        return featuresByPage.size();
    }

    @Override
    public int getChildCount(int group) {
        return group >= 0 && group < featuresByPage.size() ? filterFeatures(featuresByPage.get(group)).size() : 0;
    }

    @Override
    public MediaFragment getFeature(int group, int child) {
        MediaFragment feature = null;
        if (child >= 0 && group >= 0
                && group < featuresByPage.size()) {
            List<MediaFragment> features = filterFeatures(featuresByPage.get(group));
            if (child < features.size()) {
                feature = features.get(child);
            }
        }

        return feature;
    }

    @Override
    public String getGroupTitle(int group) {
        AppConfig config = AppConfig.getInstance();
        List<Object> groups = config.getFeatureGroups();

        // Titles are read from the config rather than from featuresByPage, and they rely on
        // buildFeatures having added one page per config group.
        return group >=0 && group < groups.size() ? (String) AppConfig.getInstance().getFeatureGroup(group).get("name") : "";
    }

    @Override
    public boolean isLocationGroup(int group) {
        // A page counts as a location page only when its first feature's media type is "Location";
        // an empty page returns false.
        return isLocation(group, 0);
    }

    @Override
    public boolean isLocation(int group, int child) {
        MediaFragment mediaFragment = getFeature(group, child);
        return mediaFragment != null? "Location".equals(mediaFragment.getMediaType()) : false;
    }

    public static FeaturePagerModel attachTo(FragmentActivity activity) {
        InterfaceFragment interfaceFragment = (InterfaceFragment) FragmentFactory.createInstance(String.format("WHT%sInterface", StringUtil.capitalize(AppConfig.getInstance().getInterfaceType())));
        // The model, and so every feature fragment, is built before the interface fragment is
        // added, so listeners are set while that fragment is still unattached.
        FeaturePagerModel featureList = new FeaturePagerModel(activity, interfaceFragment);

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.rootInterface, interfaceFragment);
        transaction.commit();
        // Running pending transactions makes the add take effect before returning, so the
        // interface fragment is in place when the caller uses the model.
        activity.getSupportFragmentManager().executePendingTransactions();

        return featureList;
    }

    public void detach(FragmentActivity activity) {
        Fragment fragment = FragmentUtils.findFragment(activity, R.id.rootInterface);
        if (fragment != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment);
            // commitAllowingStateLoss lets the removal go through even after the activity's state
            // has been saved; when nothing is at rootInterface, nothing happens.
            transaction.commitAllowingStateLoss();
            activity.getSupportFragmentManager().executePendingTransactions();
        }
    }
}
