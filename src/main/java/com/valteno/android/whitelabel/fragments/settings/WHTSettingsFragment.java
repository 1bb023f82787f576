/*
 * A settings screen built as a ListView. Its header view holds single setting rows: a store
 * preview, metric units, background tracking, and the custom polygon, lightning, heavy rain and
 * tropical threat alert toggles, each shown only when its config or feature flag allows. Its body
 * lists alert types, in named sections for the full version or as one flat list otherwise. Alert
 * state is read and changed through PushManager callbacks. A toggle stays pending or indeterminate
 * until its callback returns. The enabledAlerts and pendingAlerts lists are shared with the row
 * adapters. Lightning alerts may go through LightningRegistrationDialog, which calls back
 * onEmailAccepted or resetLightningToggle.
 */
package com.valteno.android.whitelabel.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.gui.WDTTriStateCheckBox;
import com.valteno.android.pushlib.PushManager;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;
import com.valteno.android.whitelabel.store.WDTStorePreviewView;
import com.valteno.android.whitelabel.store.WHTStoreActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import unnamed.ResponseArray;
import unnamed.PushMessage;
import unnamed.SingleSectionAdapter;
import unnamed.SectionListAdapter;
import unnamed.AppConfig;
import unnamed.UnitPreferences;
import unnamed.PlistLoader;
import unnamed.ActivityLauncher;
import unnamed.LocationUtils;
import unnamed.ResourceUtil;
import unnamed.MediaFragment;
import unnamed.ChangeNotifier;
import unnamed.FeatureManager;
import unnamed.AppPreferences;
import unnamed.AppSettings;

/**
 * A settings fragment whose row adapters read and edit its alert lists through a weak reference,
 * and whose lightning toggle is driven both by its own callbacks and by
 * LightningRegistrationDialog.
 */
@SuppressWarnings("unchecked")
public class WHTSettingsFragment extends MediaFragment {

    /**
     * Keys of the alert types the server reports as registered. loadAlertTypes replaces it with an
     * empty list first and then with the server's list. AlertAdapter reads it to check rows and
     * adds or removes keys on each tap.
     */
    private ArrayList<String> enabledAlerts;
    /**
     * Keys tapped whose update request has not yet succeeded. A key is removed only in a success
     * callback, so after a failure it stays here.
     */
    private ArrayList<String> pendingAlerts;
	private ListView listView;
	/**
	 * Set true in onActivityCreated; it decides whether the "Custom Alerts" group from the alert
	 * list is given a section.
	 */
	private boolean showCustomAlerts;
    /**
     * Assigned only when lightning alerts are enabled for this build; resetLightningToggle and the
     * subscribe callback both read it.
     */
    private WDTTriStateCheckBox lightningToggle;
    /**
     * Kept so onDestroyView can remove the exact observer instance that was added.
     */
    private Observer stateObserver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of this layout must be a ListView, because onActivityCreated casts getView() to
        // one.
        return inflater.inflate(R.layout.fragment_settings, container, false);
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateHeader();

        // Created before populateList, since row clicks add to this list.
        pendingAlerts = new ArrayList<String>();
        showCustomAlerts = true;
        // Works only because the inflated root view is the list itself.
        listView = (ListView) getView();
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setDividerHeight(0);

        // Must follow the listView assignment. It also must run before loadAlertTypes, whose
        // callback unwraps the adapter that this call installs.
        populateList(getActivity());
        loadAlertTypes();
        observeStateChanges();
	}

    /**
     * Updates the header bar only when the host is a WHTMainActivity that has one. Otherwise
     * nothing happens.
     */
    private void updateHeader() {
        FragmentActivity activity = getActivity();
        if(activity != null && activity instanceof WHTMainActivity) {
            WHTHeaderBar header = ((WHTMainActivity) activity).getHeaderBar();

            if (header != null) {
                header.reset();
                header.setTitle(getTitle());
            }
        }
    }

    /**
     * The store preview, unit and tracking rows are always set up, though each may hide itself.
     * The four alert rows are inflated only when FeatureManager reports the matching feature.
     */
    private void addSettingItems(View header) {
        setupStorePreview(header);
        setupMetricUnits(header);
        setupBackgroundTracking(header);

        FeatureManager subManager = FeatureManager.getInstance();
        if(subManager.hasCustomPolygonAlerts()) {
            setupAlertToggle(
                    header,
                    R.id.customPolygonsStub,
                    "CUSTOM_ALERT_WEATHEROPS",
                    ResourceUtil.getString(R.string.settingsCustomPolygonsLabel),
                    ResourceUtil.getString(R.string.settingsCustomPolygonsDesc));
        }
        if(subManager.hasLightningAlerts()) {
            setupLightningToggle(header);
        }
        if(subManager.hasHeavyRainAlerts()) {
            setupAlertToggle(
                    header,
                    R.id.heavyRainAlertsStub,
                    "HEAVY_RAIN",
                    ResourceUtil.getString(R.string.settingsHeavyRainLabel),
                    ResourceUtil.getString(R.string.settingsHeavyRainDesc));
        }
        if(subManager.hasTropicalThreatAlerts()) {
            setupAlertToggle(
                    header,
                    R.id.tropicalThreatAlertsStub,
                    "TROPICAL_THREAT",
                    ResourceUtil.getString(R.string.settingsTropicalThreatLabel),
                    ResourceUtil.getString(R.string.settingsTropicalThreatDesc));
        }
    }

    private void setupStorePreview(View header) {
        WDTStorePreviewView storePreview = (WDTStorePreviewView) header.findViewById(R.id.storePreview);
        // The full version hides the preview. Otherwise it is shown, refreshed and given a buy
        // button that opens the store.
        int previewVis = FeatureManager.getInstance().isFullVersion() ? View.GONE : View.VISIBLE;
        storePreview.setVisibility(previewVis);

        if (previewVis == View.VISIBLE) {
            storePreview.refreshContent();
            storePreview.setBuyButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStore();
                }
            });
        }
    }

    private void setupMetricUnits(View header) {
        boolean allowUnitChange = AppConfig.getInstance().getBoolean("allowUnitChange");
        // With unit changes disallowed, the stub is never inflated, so the row does not appear at
        // all.
        if (!allowUnitChange) {
            return;
        }

        ViewStub stub = (ViewStub) header.findViewById(R.id.useMetricUnitsStub);
        final View item = stub.inflate();
        if (item != null) {
            TextView label = (TextView) item.findViewById(R.id.itemLabel);
            TextView description = (TextView) item.findViewById(R.id.itemDescription);
            label.setText(ResourceUtil.getString(R.string.settingsUseMetricUnitsLabel));
            description.setText(ResourceUtil.getString(R.string.settingsUseMetricUnitsDesc));

            final WDTTriStateCheckBox toggle = (WDTTriStateCheckBox) item.findViewById(R.id.itemToggle);
            boolean checked = UnitPreferences.isMetric();

            // The row takes the taps and the checkbox does not. A tap anywhere on the row then
            // goes through toggleMetricUnits.
            item.setClickable(true);
            toggle.setClickable(false);
            toggle.setChecked(checked);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMetricUnits(toggle);
                }
            });
        }
    }

    private void setupBackgroundTracking(View header) {
        boolean trackLocationEnabled = AppSettings.isBackgroundTracking();
        boolean isLocationDeviceEnabled = LocationUtils.isLocationServiceEnabled();
        // The row shows checked only when both are on. For example, with tracking saved as on but
        // device location off, it shows unchecked.
        boolean shouldChecked = trackLocationEnabled && isLocationDeviceEnabled;

        View item = header.findViewById(R.id.bgTrackingItem);
        TextView label = (TextView) item.findViewById(R.id.itemLabel);
        TextView description = (TextView) item.findViewById(R.id.itemDescription);
        label.setText(ResourceUtil.getString(R.string.settingsBgTrackingLabel));
        description.setText(ResourceUtil.getString(R.string.settingsBgTrackingDesc));

        final WDTTriStateCheckBox toggle = (WDTTriStateCheckBox) item.findViewById(R.id.itemToggle);
        item.setClickable(true);
        toggle.setClickable(false);
        toggle.setChecked(shouldChecked);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the background tracking feature, a tap opens the store and leaves the
                // toggle and setting untouched.
                if (FeatureManager.getInstance().hasBackgroundTracking()) {
                    toggleBackgroundTracking(toggle);
                } else {
                    openStore();
                }
            }
        });
    }

    /**
     * Shared setup for the plain alert rows. The toggle is marked pending while the current
     * subscription for alertKey is fetched, and a non-null response means subscribed.
     */
    private void setupAlertToggle(View header, int stubId, final String alertKey, String labelText, String descText) {
        ViewStub stub = (ViewStub) header.findViewById(stubId);
        final View item = stub.inflate();
        if (item != null) {
            TextView label = (TextView) item.findViewById(R.id.itemLabel);
            TextView description = (TextView) item.findViewById(R.id.itemDescription);
            label.setText(labelText);
            description.setText(descText);

            final WDTTriStateCheckBox toggle = (WDTTriStateCheckBox) item.findViewById(R.id.itemToggle);
            // Marked pending so the row shows no settled state before the server answers.
            toggle.markPending();

            AppPreferences.setCurrentAlertType(alertKey);
            PushManager.getInstance().getAlertSubscription(alertKey, new PushManager.PushCallback() {
                @Override
                public void onComplete(PushMessage response, IOException exception) {
                    boolean checked = response != null;
                    toggle.setChecked(checked);
                    // The listener is attached only after the initial setChecked, so showing the
                    // server state does not itself send a subscribe or unsubscribe.
                    toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Indeterminate until the server answers. Both callbacks clear it
                            // whatever the outcome.
                            toggle.setIndeterminate(true);
                            if (!isChecked) {
                                PushManager.getInstance().unsubscribeAlert(alertKey, new PushManager.PushCallback() {
                                    @Override
                                    public void onComplete(PushMessage response, IOException exception) {
                                        toggle.setIndeterminate(false);
                                    }
                                });
                            } else {
                                PushManager.getInstance().subscribeAlert(alertKey, new PushManager.PushCallback() {
                                    @Override
                                    public void onComplete(PushMessage response, IOException exception) {
                                        toggle.setIndeterminate(false);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Like setupAlertToggle, but it keeps the toggle in a field. Turning it on goes through
     * enableLightningAlerts, which may first ask for an email address.
     */
    private void setupLightningToggle(View header) {
        ViewStub stub = (ViewStub) header.findViewById(R.id.lightningAlertsStub);
        final View item = stub.inflate();
        if (item != null) {
            TextView label = (TextView) item.findViewById(R.id.itemLabel);
            TextView description = (TextView) item.findViewById(R.id.itemDescription);
            label.setText(ResourceUtil.getString(R.string.settingsLightningAlertsLabel));
            description.setText(ResourceUtil.getString(R.string.settingsLightningAlertsDesc));
            lightningToggle = (WDTTriStateCheckBox) item.findViewById(R.id.itemToggle);
            lightningToggle.markPending();

            PushManager.getInstance().getLightningSubscription(new PushManager.PushCallback() {
                @Override
                public void onComplete(PushMessage response, IOException exception) {
                    final boolean checked = response != null;
                    lightningToggle.setChecked(checked);
                    lightningToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Set here and cleared by the unsubscribe callback, by
                            // registerLightningAlerts' callback, or by resetLightningToggle.
                            lightningToggle.setIndeterminate(true);
                            if (!isChecked) {
                                PushManager.getInstance().unsubscribeLightning(new PushManager.PushCallback() {
                                    @Override
                                    public void onComplete(PushMessage response, IOException exception) {
                                        lightningToggle.setIndeterminate(false);
                                    }
                                });
                            } else {
                                enableLightningAlerts();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * When registration is required, the toggle stays indeterminate until the dialog calls
     * onEmailAccepted or resetLightningToggle.
     */
    private void enableLightningAlerts() {
        // The config flag chooses between asking for an email address first and subscribing at
        // once.
        boolean requireRegistration = AppConfig.getInstance().getBoolean("lightningRequiresRegistration");
        if (requireRegistration) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            LightningRegistrationDialog dialog = LightningRegistrationDialog.newInstance();
            // Makes this fragment the dialog's target; its Cancel and Register buttons call back
            // into it.
            dialog.setTargetFragment(this, 0);
            dialog.show(fragmentManager, "lightningRegistrationDialog");
        } else {
            registerLightningAlerts();
        }
    }

    /**
     * Called by the registration dialog once the entered address passes validation. It goes
     * straight to the subscribe request.
     */
    public void onEmailAccepted() {
        registerLightningAlerts();
    }

    /**
     * Called by the dialog on Cancel or on an invalid address. It settles the toggle and shows it
     * unchecked.
     */
    public void resetLightningToggle() {
        lightningToggle.setIndeterminate(false);
        lightningToggle.setChecked(false);
    }

    /**
     * Registers for lightning alerts.
     */
    private void registerLightningAlerts() {
        // The zoom range comes from AppSettings and is sent boxed with the subscribe request. The
        // callback clears the indeterminate state whatever the outcome.
        int lightningMinZoom = AppSettings.getMinZoom();
        int lightningMaxZoom = AppSettings.getMaxZoom();
        PushManager.getInstance().subscribeLightning(Integer.valueOf(lightningMinZoom), Integer.valueOf(lightningMaxZoom), new PushManager.PushCallback() {
            @Override
            public void onComplete(PushMessage response, IOException exception) {
                lightningToggle.setIndeterminate(false);
            }
        });
    }
	
	@Override
	public String getTitle() {
		// Used by updateHeader as the header bar title.
		return "Settings";
	}
	
	/**
	 * Fixed values returned for the MediaFragment overrides that follow.
	 */
	@Override
	public String getImage() {
		return "settings";
	}
	
	@Override
	public String getMediaType() {
		return "Settings";
	}
    
    /**
     * Disables the list and resets enabledAlerts to empty, so rows render unchecked while the
     * registration is fetched. Only a success carrying a "types" array fills the list, re-enables
     * it and redraws the rows. On an exception or a missing array, the list stays disabled.
     */
    private void loadAlertTypes() {
        listView.setEnabled(false);
        enabledAlerts = new ArrayList<String>();
        PushManager.getInstance().getRegistration(new PushManager.PushCallback() {
            @Override
            public void onComplete(PushMessage response, IOException exception) {
                if(exception == null) {
                    ResponseArray alertTypes = ResponseArray.asArray(response.get("types"));
                    if(alertTypes != null) {
                        enabledAlerts = ResponseArray.toStringList(alertTypes);
                        listView.setEnabled(true);
                        ((BaseAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                    }
                }
            }
        });
    }

	/**
	 * The observer holds a reference to this fragment. It is added each time onActivityCreated
	 * runs and removed when the view is destroyed.
	 */
	private void observeStateChanges() {
        // The observer is stored in the field in the same expression, so the removal in
        // onDestroyView matches it.
        ChangeNotifier.getInstance().addObserver(stateObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                onStateChanged();
            }
        });
    }

    private void onStateChanged() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with observeStateChanges, so the notifier drops its reference to this fragment
        // with the view.
        ChangeNotifier.getInstance().deleteObserver(stateObserver);
    }

    private void openStore() {
		// REORDER_TO_FRONT brings an already running store activity forward instead of stacking a
		// new one.
		ActivityLauncher.launch(getActivity(), WHTStoreActivity.class, null, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

    private void toggleMetricUnits(WDTTriStateCheckBox toggle) {
        // Flips the shown state and saves the matching units. For example, an unchecked toggle
        // becomes checked and "metric" is stored, while a checked one becomes "us".
        boolean newChecked = toggle.isChecked() ? false : true;
        toggle.setChecked(newChecked);
        String newUnits = newChecked ? "metric" : "us";
        UnitPreferences.setUnits(newUnits);
    }

    private void toggleBackgroundTracking(WDTTriStateCheckBox toggle) {
        boolean newChecked = toggle.isChecked() ? false : true;
        toggle.setChecked(newChecked);
        // Saves the new state directly. The device location check made at setup is not repeated
        // here.
        AppSettings.setBackgroundTracking(newChecked);
    }

    /**
     * The header is inflated and added before any adapter is set, which causes the ListView
     * wrapping that later casts rely on. The full version gets grouped sections, and otherwise the
     * free alert list is used.
     */
    public void populateList(Context context) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View headerView = inflater.inflate(R.layout.fragment_settings_header, null);
        if (headerView != null) {
            addSettingItems(headerView);
            listView.addHeaderView(headerView);
        }

        boolean showSections = FeatureManager.getInstance().isFullVersion();
        if(showSections) {
            setupGroupedAdapter(context);
        } else {
            setupFreeAdapter(context);
        }
    }

    private void setupFreeAdapter(Context context) {
        // Reads the alertTypes list under features → free in the app config. A missing list yields
        // an empty adapter.
        Map featureRef = (Map) AppConfig.getInstance().getDictionary("features").get("free");
        List<String> alertList = (List<String>) featureRef.get("alertTypes");
        Iterator<String> alertTypes = alertList != null ? alertList.iterator() : null;

        ArrayList<AlertType> alerts = new ArrayList<AlertType>();
        if (alertTypes != null) {
            while(alertTypes.hasNext()) {
                try {
                    String alertType = alertTypes.next();
                    // The alert key is looked up as a string resource name. Keys with no such
                    // resource throw and are skipped, so only keys with a title get a row.
                    String alertTitle = ResourceUtil.getString(alertType);

                    alerts.add(new AlertType(alertTitle, alertType));
                } catch (Resources.NotFoundException e) {
                }
            }
        }

        AlertAdapter adapter = new AlertAdapter(this, context, R.layout.listitem_alertsettings, alerts);
        // Wrapped in a single section adapter so the flat list goes through the same section
        // adapter path as the grouped one.
        SingleSectionAdapter sectionAdapter = new SingleSectionAdapter(adapter, null);
        listView.setAdapter(sectionAdapter);
    }

    /**
     * Builds one section per group in the bundled alert list. Each group entry carries a "group"
     * name and an "alerts" list of keys.
     */
    private void setupGroupedAdapter(Context context) {
        // Build the adapter
        SectionListAdapter sectionAdapter = new SectionListAdapter(context, null, R.layout.listheader_settings);
        HashMap<String, String> subsetSections = new HashMap<String, String>();

        // Add an adapter for each section
        ArrayList<LinkedHashMap<String, Object>> alertList =
                (ArrayList<LinkedHashMap<String, Object>>) PlistLoader.load("plist/WDTAlertTypes.mp3").get("alertList");
        Iterator<LinkedHashMap<String, Object>> it = alertList.iterator();
        while(it.hasNext()) {
            ArrayList<AlertType> sectionAlertTypes = new ArrayList<AlertType>();
            LinkedHashMap<String, Object> group = it.next();
            String section = (String) group.get("group");

            String customAlertsGroup = "Custom Alerts";
            // The "Custom Alerts" group is shown only when showCustomAlerts is set. Every other
            // group is always shown.
            boolean showAlerts = section.equals(customAlertsGroup) ? showCustomAlerts && section.equals(customAlertsGroup) : true;
            if (showAlerts) {
                ArrayList<String> alertKeys = (ArrayList<String>) group.get("alerts");
                Iterator<String> keyIterator = alertKeys.iterator();
                while (keyIterator.hasNext()) {
                    String alert = keyIterator.next();
                    String alertTitle;
                    try {
                        // Unlike the free list, a key with no string resource still gets a row,
                        // with an empty title.
                        alertTitle = ResourceUtil.getString(alert);
                    } catch (Resources.NotFoundException e) {
                        alertTitle = "";
                    }
                    sectionAlertTypes.add(new AlertType(alertTitle, alert));
                }
                AlertAdapter adapter = new AlertAdapter(this, context, R.layout.listitem_alertsettings, sectionAlertTypes);
                // The section gets both the row adapter and the raw key list.
                sectionAdapter.addSection(section, adapter, alertKeys);
            }
        }

        // Set subset sections
        sectionAdapter.setSubsetSections(subsetSections);
        listView.setAdapter(sectionAdapter);
    }

    /**
     * One alert row. The key is shown as the abbreviation and used as the subscription id, and the
     * title is shown as its description.
     */
    private static class AlertType {

        String title;
        String key;

        public AlertType(String title, String key) {
            this.title = title;
            this.key = key;
        }

        @Override
        public String toString() {
            // Returns the title, the text ArrayAdapter would show by default.
            return title;
        }
    }

    /**
     * Keeps its own list and overrides getCount, getItem and getView. The ArrayAdapter storage,
     * built without objects, stays empty. The weak reference keeps the adapter from holding the
     * fragment alive. Once it is gone, rows render unchecked and taps do nothing. The adapter is
     * also the click listener for every row.
     */
    private static class AlertAdapter extends ArrayAdapter implements View.OnClickListener {

        List<AlertType> alertTypes;
        private WeakReference<WHTSettingsFragment> fragmentRef;
        private int layoutRes;
        private LayoutInflater inflater;

        @Override
        public Object getItem(int i) {
            return getAlertType(i);
        }

        public AlertAdapter(WHTSettingsFragment fragment, Context context, int resource, List<AlertType> objects) {
            super(context, resource);
            fragmentRef = new WeakReference<WHTSettingsFragment>(fragment);
            alertTypes = objects;
            layoutRes = resource;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return alertTypes.size();
        }

        public AlertType getAlertType(int i) {
            return alertTypes.get(i);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            ViewHolder holder;
            // A new row gets a cached holder. The row takes the taps and the checkbox does not, so
            // every tap reaches onClick.
            if (convertView == null) {
                itemView = inflater.inflate(layoutRes, null);
                holder = new ViewHolder();
                holder.abbrevView = (TextView)itemView.findViewById(R.id.alertAbbrev);
                holder.descriptionView = (TextView)itemView.findViewById(R.id.alertDescText);
                holder.toggle = (WDTTriStateCheckBox)itemView.findViewById(R.id.alertCheck);
                itemView.setTag(holder);
                itemView.setClickable(true);
                itemView.setOnClickListener(this);
                holder.toggle.setClickable(false);
            } else {
                holder = (ViewHolder)itemView.getTag();
            }

            AlertType alert = alertTypes.get(position);
            // onClick reads this text back as the alert key, so this view must hold the exact key.
            holder.abbrevView.setText(alert.key);
            holder.descriptionView.setText(alert.title);
            WHTSettingsFragment fragment = fragmentRef.get();
            // A row is checked only while its key is in the fragment's enabledAlerts.
            boolean isChecked = fragment != null && fragment.enabledAlerts.contains(alert.key);
            holder.toggle.setChecked(isChecked);

            return itemView;
        }

        /**
         * Flips the tapped key in enabledAlerts at once and sends the whole list to the server.
         * For example, with ["X"] enabled, tapping row "Y" sends ["X","Y"], and on success the
         * toggle shows checked. On failure, loadAlertTypes re-reads the server state.
         */
        @Override
        public void onClick(View listItemView) {
            final WHTSettingsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                final ArrayList<String> enabledAlerts = fragment.enabledAlerts;
                final ArrayList<String> pendingAlerts = fragment.pendingAlerts;
                TextView abbrevView = ((TextView) listItemView.findViewById(R.id.alertAbbrev));
                final WDTTriStateCheckBox toggle = (WDTTriStateCheckBox)listItemView.findViewById(R.id.alertCheck);
                final String alertAbbrev = abbrevView.getText().toString();
                // The key's current membership decides the direction: present means remove, absent
                // means add.
                boolean shouldUnregister = enabledAlerts != null ? enabledAlerts.contains(alertAbbrev) : false;
                pendingAlerts.add(alertAbbrev);
                toggle.markPending();

                if (shouldUnregister) {
                    enabledAlerts.remove(alertAbbrev);
                } else {
                    enabledAlerts.add(alertAbbrev);
                }

                ResponseArray enabledAlertsArr = ResponseArray.toArray(enabledAlerts);
                // A final copy so the callback can set the toggle to the state that was requested.
                final boolean wasUnregistered = shouldUnregister;
                PushManager.getInstance().updateAlertTypes(enabledAlertsArr, new PushManager.PushCallback() {
                    @Override
                    public void onComplete(PushMessage response, IOException exception) {
                        if (exception == null) {
                            // Only success clears the pending mark and redraws the rows from
                            // enabledAlerts.
                            pendingAlerts.remove(alertAbbrev);
                            toggle.setChecked(!wasUnregistered);
                            ((BaseAdapter) ((HeaderViewListAdapter) fragment.listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                        } else {
                            // Reloading disables the list, empties enabledAlerts and refills it
                            // from the server, which drops the local change that was just made.
                            fragment.loadAlertTypes();
                        }
                    }
                });
            }
        }

        /**
         * Caches each row's views in its tag, so recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            TextView abbrevView;
            TextView descriptionView;
            WDTTriStateCheckBox toggle;
        }

    }

}
