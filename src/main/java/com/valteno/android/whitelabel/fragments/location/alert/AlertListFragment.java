/*
 * Lists the alerts of one location as coloured rows, and opens the alert detail activity for a
 * tapped row or for an alert asked for by id. setLocation starts observing the location, and the
 * observer refills the list on alert updates while the app is in the foreground. Observation is
 * stopped in onPause and restarted in onResume. showAlertById stores the id while the fragment is
 * inactive, and applyPendingAlert retries it on resume or on the next alert update. The list
 * view's height is set to one row height times the row count.
 */
package com.valteno.android.whitelabel.fragments.location.alert;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.push.WDTGooglePushService;
import com.valteno.android.whitelabel.WHTMainActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import unnamed.ActivityLauncher;
import unnamed.FragmentUtils;

public class AlertListFragment extends ListFragment {

    /**
     * One listener shared by every row; it reads the row's view id as the index into alerts.
     */
    private View.OnClickListener rowClickListener;
    private Observer locationObserver;
    /**
     * Alert id waiting for the fragment to become active; set by showAlertById and consumed by
     * applyPendingAlert.
     */
    private String pendingAlertId = null;
    private WDTLocation location;
    private List<WDTAlert> alerts;
    private AlertListAdapter adapter;

    public AlertListFragment() {
        rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row ids are the adapter positions set when each row was bound. Ids past the
                // end of the current list are ignored.
                int id = v.getId();
                // If alerts is still null when a row is clicked, this dereference fails; rows
                // exist only after populateList set it.
                if (alerts.size() > id) {
                    WDTAlert alert = alerts.get(id);

                    if (alert != null) {
                        openAlertDetail(alert);
                    }
                }
            }
        };
    }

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
        populateList();
        applyPendingAlert();
    }

    @Override
    public void onPause() {
        super.onPause();

        stopObserving();
    }

    public void setLocation(WDTLocation location) {
        // Called before the field is assigned, so stopObserving removes the observer from the
        // previous location, not the new one.
        observeLocation(location);

        this.location = location;

        if (FragmentUtils.isActive(this)) {
            populateList();
        }
    }

    private void observeLocation(WDTLocation location) {
        stopObserving();

        locationObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                WDTBaseApplication app = WDTBaseApplication.getInstance();
                // Updates while the app is in the background are dropped; onResume repopulates the
                // list instead.
                if (!app.isInForeground()) {
                    return;
                }
                // Only alert-type updates refresh the list; other update types are ignored.
                if ((WDTLocation.UpdateType) data == WDTLocation.UpdateType.ALERT) {
                    populateList();
                    applyPendingAlert();
                }
            }
        };

        location.addObserver(locationObserver);
    }

    private void stopObserving() {
        // The observer field is kept after removal; observeLocation replaces it next time.
        if (location != null && locationObserver != null) {
            location.deleteObserver(locationObserver);
        }
    }

    private void populateList() {
        // Requires an active fragment, a location and its alert container; otherwise the current
        // list stays.
        if (FragmentUtils.isActive(this) && location != null && location.getAlerts() != null) {
            alerts = location.getAlerts().getAlerts();
            // A new adapter is built over the location's list each time rather than updating the
            // old one.
            adapter = new AlertListAdapter(this, R.layout.listitem_location_alert, alerts);
            setListAdapter(adapter);
            resizeListHeight();
            adapter.notifyDataSetChanged();
        }
    }

    private void resizeListHeight() {
        Resources resources = getResources();
        int rowHeight = resources.getDimensionPixelSize(R.dimen.alertList_height);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getView().getLayoutParams();
        // For example a row height of 60 px and 4 alerts give a height of 240 px; the cast
        // requires the view's parent to be a LinearLayout.
        params.height = rowHeight * adapter.getCount();
        getView().requestLayout();
    }

    private void openAlertDetail(WDTAlert alert) {
        // Push notifications are cleared before the detail screen opens.
        WDTGooglePushService.clearNotifications();

        Bundle bundle = new Bundle();
        bundle.putParcelable("alert", alert);
        bundle.putParcelable("location", location);

        // The extras use the same "alert" and "location" keys that the detail activity reads;
        // NEW_TASK is required when starting an activity from a non-activity context.
        ActivityLauncher.launch(getActivity().getBaseContext(), WHTLocationAlertDetailActivity.class, bundle, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void applyPendingAlert() {
        if (pendingAlertId != null) {
            // Cleared before the lookup, which stores the id again while the fragment is inactive.
            String alertId = pendingAlertId;
            pendingAlertId = null;
            showAlertById(alertId);
        }
    }

    public void showAlertById(String alertId) {
        // Stored first so that, if the fragment is inactive, the id remains for applyPendingAlert
        // to retry.
        pendingAlertId = alertId;

        populateList();

        if (FragmentUtils.isActive(this)) {
            boolean found = false;
            if (alerts != null) {
                // The first alert with a matching id opens; duplicates after it are ignored.
                for (WDTAlert alert : alerts) {
                    if (alertId.equals(alert.getId())) {
                        found = true;
                        openAlertDetail(alert);
                        break;
                    }
                }
            }

            // While active, the id is cleared whether or not it was found, so a failed lookup is
            // not retried.
            pendingAlertId = null;

            if (!found && FragmentUtils.isActive(this)) {
                //Error popup
                WHTMainActivity mainActivity = (WHTMainActivity) getActivity();
                mainActivity.showClosablePopup("Alert not found, network may be slow or alert may have expired. Please wait for the alerts to be refreshed.");

                //We may not have gotten the feed in time, refresh our UI
                populateList();
            }
        }
    }

    private static class AlertListAdapter extends ArrayAdapter<WDTAlert> {

        /**
         * Held weakly so the adapter does not keep a destroyed fragment alive; rows bound after
         * that keep their old content.
         */
        private WeakReference<AlertListFragment> fragmentRef;

        private LayoutInflater inflater;
        private int layoutResId;

        public AlertListAdapter(AlertListFragment fragment, int resource, List<WDTAlert> alerts) {
            super(fragment.getActivity(), resource, alerts);
            fragmentRef = new WeakReference<AlertListFragment>(fragment);

            inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            layoutResId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RowViewHolder viewHolder;
            View row = convertView;
            AlertListFragment fragment = fragmentRef.get();

            // A new row gets its view holder and the shared click listener once; a recycled row
            // reuses the holder from its tag.
            if (row == null) {
                row = inflater.inflate(layoutResId, parent, false);

                viewHolder = new RowViewHolder();

                row.setTag(viewHolder);

                if (fragment != null) {
                    row.setOnClickListener(fragment.rowClickListener);
                }

                viewHolder.titleView = (TextView) row.findViewById(android.support.design.R.id.alertTitle);
                viewHolder.expireView = (TextView) row.findViewById(R.id.alertExpire);
                viewHolder.iconView = (ImageView) row.findViewById(R.id.alertIcon);
            } else {
                viewHolder = (RowViewHolder)row.getTag();
            }

            // The position stored as the row id is what rowClickListener uses as the index into
            // alerts, so a recycled row takes its new position.
            row.setId(position);
            bindRow(row, position, viewHolder);

            return row;
        }

        private void bindRow(View row, int position, RowViewHolder viewHolder) {
            AlertListFragment fragment = fragmentRef.get();

            if (fragment == null) {
                return;
            }

            // Reads the fragment's current list, so a position past its end leaves the row
            // unchanged.
            if (fragment.alerts != null && fragment.alerts.size() > position) {
                WDTAlert alert = fragment.alerts.get(position);

                String title = alert.getTitle();
                viewHolder.titleView.setText(title);

                // Background and text colours come from the alert; the icon is tinted white.
                row.setBackgroundColor(alert.getBackgroundColor());
                viewHolder.titleView.setTextColor(alert.getTextColor());
                viewHolder.expireView.setTextColor(alert.getTextColor());
                viewHolder.iconView.setColorFilter(Color.WHITE);

                String alertDateFormat = "M/d/yy h:mm a";
                com.valteno.android.common.dates.DateFormatter alertDate = new com.valteno.android.common.dates.DateFormatter(alertDateFormat);
                String expiryDateString = alertDate.format(alert.getExpirationDate());
                String alertExpiry = String.format("until %s", expiryDateString);

                viewHolder.expireView.setText(alertExpiry);
            }
        }

        private static class RowViewHolder {
            TextView titleView;
            TextView expireView;
            ImageView iconView;
        }
    }
}
