/*
 * Shows the tropical alerts of one WDTLocation as a list and opens a detail screen for a chosen
 * alert. setLocation and onResume register an Observer on the location. When that observer gets a
 * TROPICAL_THREAT update while the app is in the foreground, the list is rebuilt from
 * location.getTropicalAlerts() and any pending alert id is tried again. selectAlertById stores the
 * id in pendingAlertId, so a request made before the fragment is ready is replayed later. Each row
 * keeps its position in its view id, which the shared click listener reads back to pick the alert
 * to open.
 */
package com.valteno.android.whitelabel.fragments.location.tropical;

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

public class TropicalAlertListFragment extends ListFragment {

    /**
     * The observed location; its tropical alerts feed the list, and it is passed on to the detail
     * screen.
     */
    private WDTLocation location;
    /**
     * Alert list taken from the location on each rebuild; the adapter, bindView and the click
     * listener all index into it by row position.
     */
    private List<WDTCustomAlert> alerts;
    private AlertArrayAdapter adapter;

    /**
     * Observer currently registered on location; replaced on each observeLocation call and removed
     * in onPause.
     */
    private Observer locationObserver;

    /**
     * Alert id waiting to be opened, or null when none; set by selectAlertById and consumed by
     * openPendingAlert.
     */
    private String pendingAlertId = null;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // adjustListHeight casts this root's layout params to LinearLayout.LayoutParams, so the
        // container it is attached to must be a LinearLayout.
        return inflater.inflate(R.layout.fragment_location_alert_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Observes the location again, as onPause stopped it.
        if (this.location != null) {
            this.observeLocation(this.location);
        }
        // Rebuilds from the current alerts first, then retries an alert that was requested while
        // the fragment was paused or not ready.
        this.populateList();
        this.openPendingAlert();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.stopObservingLocation();
    }

    public void setLocation(final WDTLocation location) {
        // Runs before the field is assigned, so stopObservingLocation removes the old observer
        // from the previous location and not from the new one.
        this.observeLocation(location);

        this.location = location;
        this.populateList();
    }

    private void observeLocation(final WDTLocation location) {
        this.stopObservingLocation();

        this.locationObserver = new Observer() {
            @Override
            public void update(final Observable o, final Object arg) {
                // Updates that arrive while the app is in the background are dropped; onResume
                // repopulates the list anyway.
                if (WDTBaseApplication.getInstance().isInForeground()) {
                    // Observers of a location expect a WDTLocation.UpdateType as the notification
                    // argument.
                    final WDTLocation.UpdateType changeType = (WDTLocation.UpdateType) arg;
                    // Other update types are ignored, since only the tropical alert set feeds this
                    // list.
                    if (changeType == WDTLocation.UpdateType.TROPICAL_THREAT) {
                        TropicalAlertListFragment.this.populateList();
                        TropicalAlertListFragment.this.openPendingAlert();
                    }
                }
            }
        };

        location.addObserver(this.locationObserver);
    }

    private void stopObservingLocation() {
        // Before the first setLocation there is nothing registered, so nothing is removed.
        if (this.location != null && this.locationObserver != null) {
            this.location.deleteObserver(this.locationObserver);
        }
    }

    private void populateList() {
        // Every view step below needs a ready fragment; when it is not ready the list is left as
        // it is and the caller keeps any pending id.
        if (!FragmentUtils.isFragmentReady(this)) {
            return;
        }

        if (this.location != null && this.location.getTropicalAlerts() != null) {
            this.alerts = this.location.getTropicalAlerts().getAlerts();

            // A new adapter is built on each rebuild around the same list object the fragment
            // holds, so the adapter's count matches what bindView reads.
            this.adapter = new AlertArrayAdapter(this, R.layout.listitem_location_alert,
                    this.alerts);
            this.setListAdapter(this.adapter);
            this.adjustListHeight();
            adapter.notifyDataSetChanged();
        }
    }

    private void adjustListHeight() {
        // Sizes the fragment's root to fit every row without scrolling: with alertList_height of
        // 60 px and 3 alerts, the height becomes 180 px.
        final int itemHeight = getResources().getDimensionPixelSize(R.dimen.alertList_height);
        final int listItemCount = this.adapter.getCount();
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.getView().getLayoutParams();
        layoutParams.height = itemHeight * listItemCount;
        this.getView().requestLayout();
    }

    private void openAlertDetail(final WDTCustomAlert alert) {
        WDTGooglePushService.clearNotifications();
        final Bundle args = new Bundle();
        // The keys "alert" and "location" are the ones WHTTropicalAlertDetailActivity reads from
        // its extras.
        args.putParcelable("alert", alert);
        args.putParcelable("location", this.location);

        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, hence the flag.
        ActivityLauncher.launch(this.getActivity().getBaseContext(), WHTTropicalAlertDetailActivity.class, args, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void openPendingAlert() {
        if (this.pendingAlertId != null) {
            // Cleared before the lookup, which stores the id again while the fragment is not ready.
            final String alertId = this.pendingAlertId;
            this.pendingAlertId = null;
            this.selectAlertById(alertId);
        }
    }


    /**
     * Opens the alert with the given id, or shows a popup when the ready fragment's list lacks it;
     * a null id does nothing. Example: id A2 with alerts [A1, A2] opens A2, while with [A1] the
     * popup shows and the id is cleared, so it is not retried.
     */
    public void selectAlertById(String alertId) {
        if (alertId != null) {

            // Stored first, so the id survives if the readiness check below fails and can be
            // replayed from onResume or a TROPICAL_THREAT update.
            this.pendingAlertId = alertId;
            // Refreshes the alerts from the location so the search below sees the newest list.
            this.populateList();

            if (FragmentUtils.isFragmentReady(this)) {
                boolean alertOpened = false;

                // Open the pending alert
                if (this.alerts != null) {
                    searchLoop:
                    for (WDTCustomAlert alert : this.alerts) {
                        if (alertId.equals(alert.getIdentifier())) {
                            this.openAlertDetail(alert);
                            alertOpened = true;
                            break searchLoop;
                        }
                    }
                }

                // Cleared whether or not a match was found; a missing alert is reported once and
                // not retried.
                this.pendingAlertId = null;

                if (!alertOpened) {
                    if (FragmentUtils.isFragmentReady(this)) {
                        // The cast requires the host activity to be a WHTMainActivity.
                        WHTMainActivity activity = (WHTMainActivity) this.getActivity();
                        activity.showClosablePopup("Alert not found, network may be slow or alert may have expired. Please wait for the alerts to be refreshed.");
                        this.populateList();
                    }
                }
            }
        }
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            // Reads back the position that getView stored as the row's id.
            final int pos = view.getId();

            // The bounds check skips a row whose id is past the end of a shorter, rebuilt list.
            if (alerts.size() > pos) {
                final WDTCustomAlert alert = alerts.get(pos);
                if (alert != null) {
                    openAlertDetail(alert);
                }
            }
        }
    };

    /**
     * Adapter for alert rows that reaches the fragment only through a WeakReference, so the
     * adapter alone does not keep the fragment reachable; rows are bound from fragment.alerts, the
     * same list handed to super.
     */
    private static class AlertArrayAdapter extends ArrayAdapter<WDTCustomAlert> {

        private int layoutResId;
        private LayoutInflater inflater;
        private WeakReference<TropicalAlertListFragment> fragmentRef;

        public AlertArrayAdapter(final TropicalAlertListFragment fragment,
                                 final int resource, final List<WDTCustomAlert> objects) {
            super(fragment.getActivity(), resource, objects);
            this.fragmentRef = new WeakReference<>(fragment);
            this.inflater = (LayoutInflater) fragment.getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutResId = resource;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // Null once the fragment has been collected; the row is then inflated without a click
            // listener.
            final TropicalAlertListFragment fragment = this.fragmentRef.get();
            final ViewHolder holder;

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = this.inflater.inflate(this.layoutResId, parent, false);

                holder = new ViewHolder();
                // The holder caches the child views, so a recycled row skips the findViewById
                // lookups.
                convertView.setTag(holder);
                if (fragment != null) {
                    convertView.setOnClickListener(fragment.itemClickListener);
                }

                holder.titleView = (TextView) convertView.findViewById(android.support.design.R.id.alertTitle);
                holder.expireView = (TextView) convertView.findViewById(R.id.alertExpire);
                holder.iconView = (ImageView) convertView.findViewById(R.id.alertIcon);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The position goes in the view id for itemClickListener to read back, so a recycled
            // row takes its new position.
            convertView.setId(position);
            this.bindView(convertView, position, holder);

            return convertView;
        }

        private void bindView(final View view, final int position, final ViewHolder holder) {

            final TropicalAlertListFragment fragment = this.fragmentRef.get();

            // With no fragment, or with a position past the fragment's current list, the row keeps
            // whatever text it had before.
            if (fragment != null && fragment.alerts != null &&
                    fragment.alerts.size() > position) {

                final WDTCustomAlert alert = fragment.alerts.get(position);
                final String title = alert.getTitle();
                holder.titleView.setText(title);

                // Every bound row gets the same gray background and white title, expiry text and
                // icon.
                view.setBackgroundColor(Color.parseColor("#aaaaaa"));
                holder.titleView.setTextColor(Color.WHITE);
                holder.expireView.setTextColor(Color.WHITE);
                holder.iconView.setColorFilter(Color.WHITE);

                // A new formatter is made for each bound row; the expiry shows as
                // month/day/two-digit year followed by 12-hour time with AM or PM.
                final com.valteno.android.common.dates.DateFormatter formatter =
                        new com.valteno.android.common.dates.DateFormatter("M/d/yy h:mm a");

                final String until = String.format("until %s", formatter.format(alert.getExpirationDate()));
                holder.expireView.setText(until);
            }
        }

        private static class ViewHolder {
            TextView titleView;
            TextView expireView;
            ImageView iconView;
        }
    }
}
