/*
 * Lists a location's heavy rain alerts and opens a detail activity for the alert tapped or
 * requested by id. setLocation registers an Observer on the location and rebuilds the list, and
 * HEAVY_RAIN updates received while the app is in the foreground rebuild it again; onPause removes
 * the observer and onResume registers it again. Each rebuild creates a new AlertAdapter and sizes
 * the fragment to one fixed row height per alert. Each row's view id holds its position so the
 * shared click listener can find its alert. selectAlertById keeps the id in pendingAlertId while
 * the fragment is inactive so that onResume or the next heavy rain update retries it.
 */
package com.valteno.android.whitelabel.fragments.location.heavyRain;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.push.WDTGooglePushService;
import com.valteno.android.whitelabel.WHTMainActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import unnamed.ActivityLauncher;
import unnamed.FragmentUtils;
import unnamed.WeatherIconMapper;

public class HeavyRainAlertListFragment extends ListFragment {

    /**
     * Static and holding the fragment through a WeakReference, so rows do not keep the fragment
     * alive; once the reference is cleared, new rows get no click listener and are not filled.
     */
    private static class AlertAdapter extends ArrayAdapter<WDTCustomAlert> {
        private WeakReference<HeavyRainAlertListFragment> fragmentRef;
        private LayoutInflater inflater;
        private int layoutResId;

        public AlertAdapter(HeavyRainAlertListFragment listFragment, int layoutResId, List<WDTCustomAlert> alerts) {
            // The list given to ArrayAdapter sets getCount, but rows take their data from the
            // fragment's alerts field, not from getItem.
            super(listFragment.getActivity(), layoutResId, alerts);
            this.fragmentRef = new WeakReference<>(listFragment);
            this.inflater = (LayoutInflater) listFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutResId = layoutResId;
        }

        private static class AlertViewHolder {
            TextView titleView;
            TextView expireView;
            ImageView iconView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AlertViewHolder holder;
            HeavyRainAlertListFragment listFragment = this.fragmentRef.get();
            // Only a newly inflated row gets a holder tag and the click listener; a recycled row
            // reuses the holder from its tag.
            if (convertView == null) {
                convertView = inflater.inflate(layoutResId, parent, false);
                holder = new AlertViewHolder();
                convertView.setTag(holder);
                if (listFragment != null) {
                    convertView.setOnClickListener(listFragment.rowClickListener);
                }
                holder.titleView = (TextView) convertView.findViewById(android.support.design.R.id.alertTitle);
                holder.expireView = (TextView) convertView.findViewById(R.id.alertExpire);
                holder.iconView = (ImageView) convertView.findViewById(R.id.alertIcon);
            } else {
                holder = (AlertViewHolder) convertView.getTag();
            }
            // The click listener reads this id back as the index into alerts, so a recycled row
            // takes its new position.
            convertView.setId(position);
            bindView(convertView, position, holder);
            return convertView;
        }

        /**
         * Skips a row whose position is past the current alerts or whose fragment is gone, leaving
         * a recycled row's old content; otherwise every row gets the same heavy_rain icon, grey
         * background, white title and icon, and hidden expiry text, so only the title varies.
         */
        private void bindView(View convertView, int position, AlertViewHolder holder) {
            HeavyRainAlertListFragment listFragment = this.fragmentRef.get();
            if (listFragment != null && listFragment.alerts != null && listFragment.alerts.size() > position) {
                WDTCustomAlert alert = listFragment.alerts.get(position);
                String title = alert.getTitle();
                holder.titleView.setText(title);
                int iconId = WeatherIconMapper.getIconResId("heavy_rain");
                holder.iconView.setImageResource(iconId);
                convertView.setBackgroundColor(Color.parseColor("#aaaaaa"));
                holder.titleView.setTextColor(Color.WHITE);
                holder.iconView.setColorFilter(Color.WHITE);
                holder.expireView.setVisibility(View.GONE);
            }
        }
    }

    private WDTLocation location;
    /**
     * The list last read from the location, shared by the adapter's rows and the click listener.
     */
    private List<WDTCustomAlert> alerts;
    private Observer locationObserver;
    private AlertAdapter adapter;

    /**
     * Non-null only while a requested alert still has to be opened because the fragment was
     * inactive when selectAlertById ran.
     */
    private String pendingAlertId = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location_alert_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observes the location again, as onPause stopped it.
        if (location != null) {
            observeLocation(location);
        }
        refreshList();
        // Runs after refreshList so a retried id is looked up in the fresh list.
        applyPendingAlert();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The observer is removed on pause; onResume registers it again.
        stopObserving();
    }

    public void setLocation(WDTLocation location) {
        // Called before the field is assigned, so the stopObserving inside removes the observer
        // from the previous location before one is added to the new location.
        observeLocation(location);
        this.location = location;
        refreshList();
    }

    private void observeLocation(WDTLocation location) {
        stopObserving();
        // Only HEAVY_RAIN updates rebuild the list and retry a pending alert, and only while the
        // app is in the foreground; every other update type is ignored.
        locationObserver = new Observer() {

            @Override
            public void update(Observable observable, Object data) {
                if (WDTBaseApplication.getInstance().isInForeground()) {
                	if ((WDTLocation.UpdateType) data == WDTLocation.UpdateType.HEAVY_RAIN) {
               			refreshList();
               			applyPendingAlert();
                   	}
               }
            }
        };
        location.addObserver(locationObserver);
    }

    private void stopObserving() {
        if (location != null && locationObserver != null) {
            // The observer reference is kept after removal; the next observeLocation replaces it.
            location.deleteObserver(locationObserver);
        }
    }

    private void refreshList() {
        // When the fragment is inactive or the location has no heavy rain alert container, nothing
        // changes and the previous list and adapter stay.
        if (FragmentUtils.isActive(this) && location != null && location.getHeavyRainAlerts() != null) {
            alerts = location.getHeavyRainAlerts().getAlerts();
            adapter = new AlertAdapter(this, R.layout.listitem_location_alert, alerts);
            setListAdapter(adapter);
            resizeListHeight();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the height to the per-row dimension times the alert count; with 3 alerts at 60 px this
     * gives 180 px, and with none it gives 0. The cast requires the fragment's root view to sit in
     * a LinearLayout.
     */
    private void resizeListHeight() {
        int alertHeight = getResources().getDimensionPixelSize(R.dimen.alertList_height);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getView().getLayoutParams();
        params.height = alertHeight * adapter.getCount();
        getView().requestLayout();
    }

    // each row's view id holds its position in the list
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The id was set to the row position when the row was bound.
            int index = v.getId();
            // Rejects an index past the current list, as when the list was rebuilt shorter after
            // the row was bound.
            if (alerts.size() > index) {
                WDTCustomAlert alert = alerts.get(index);
                if (alert != null) {
                    openAlertDetail(alert);
                }
            }
        }
    };

    private void openAlertDetail(WDTCustomAlert alert) {
        // Clears the push notifications before the detail opens.
        WDTGooglePushService.clearNotifications();
        Bundle bundle = new Bundle();
        bundle.putParcelable("alert", alert);
        bundle.putParcelable("location", location);
        // The alert and location travel as parcelables under "alert" and "location", the keys the
        // detail activity reads; FLAG_ACTIVITY_NEW_TASK is needed because the base context is not
        // an Activity.
        ActivityLauncher.launch(getActivity().getBaseContext(),
                WHTHeavyRainAlertDetailActivity.class, bundle, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void applyPendingAlert() {
        if (pendingAlertId != null) {
            // Cleared before the lookup, which stores the id again while the fragment is inactive.
            String alertId = pendingAlertId;
            pendingAlertId = null;
            selectAlertById(alertId);
        }
    }

    /**
     * A null id does nothing. Otherwise the id is stored, the list rebuilt, and if the fragment is
     * active the first alert with a matching identifier is opened and the id cleared. When nothing
     * matches, a popup is shown and the list rebuilt again. When the fragment is inactive, the id
     * stays pending for onResume or the next HEAVY_RAIN update.
     */
    public void selectAlertById(String alertId) {
        if (alertId != null) {
            pendingAlertId = alertId;
            refreshList();

            if (FragmentUtils.isActive(this)) {
                boolean foundAlert = false;
                if (alerts != null) {
                    for (WDTCustomAlert alert : alerts) {
                        if (alertId.equals(alert.getIdentifier())) {
                            foundAlert = true;
                            openAlertDetail(alert);
                            break;
                        }
                    }
                }
                pendingAlertId = null;

                if (!foundAlert && FragmentUtils.isActive(this)) {
                    ((WHTMainActivity)getActivity()).showClosablePopup("Alert not found, network may be slow or alert may have expired. Please wait for the alerts to be refreshed.");
                    refreshList();
                }
            }
        }
    }
}
