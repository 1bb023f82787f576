/*
 * Lists a location's custom alerts and opens the detail screen for one, either when a row is
 * tapped or when an alert id is requested through selectAlert. setLocation registers an observer
 * on the location, and each custom-alert update rebuilds the adapter and retries any pending
 * selection. onPause removes that observer and onResume adds it back. Rows come from a nested
 * adapter that reads the fragment's alerts list through a weak reference and stores each row's
 * position in its view id for the click listener. A requested id stays in pendingAlertId while the
 * fragment is not attached, so a later resume or alert update can retry it.
 */
package com.valteno.android.whitelabel.fragments.location.customAlert;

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
import com.valteno.android.common.dates.WDTDate;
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

public class CustomAlertListFragment extends ListFragment {

    /**
     * The observer currently registered on location; observeLocation replaces it and
     * unobserveLocation removes it from the location.
     */
    private Observer locationObserver;
    
    private WDTLocation location;
    private List<WDTCustomAlert> alerts;
    private AlertAdapter adapter;
    /**
     * Alert id waiting to be opened; selectAlert sets it and keeps it only when the fragment is
     * not attached, so onResume or the next custom-alert update can try again.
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
            // observeLocation removes the previous observer before adding a new one, so resuming
            // several times does not stack observers.
            observeLocation(location);
        }
        refreshAlerts();
        this.applyPendingSelection();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stops listening for location updates while paused; onResume listens again.
        unobserveLocation();
    }
    
    /**
     * Sets the location for the fragment.
     * @param location The location.
     */
    public void setLocation(WDTLocation location) {
        // The observer is registered before the field is assigned, so the unobserveLocation call
        // inside observeLocation removes the observer from the previous location rather than from
        // the new one.
        this.observeLocation(location);
        this.location = location;
        
        this.refreshAlerts();
    }
    
    /**
     * Observes the location until the fragment is paused; onResume observes it again.
     */
    private void observeLocation(WDTLocation location){
        
        unobserveLocation();
        
        locationObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                
                // Updates that arrive while the app is in the background are dropped; onResume
                // refreshes the list and retries the pending selection anyway.
                if(!WDTBaseApplication.getInstance().isInForeground()){
                    return;
                }
                
                // The notification argument is cast to UpdateType, so the location must notify
                // with an UpdateType; only CUSTOM_ALERTS updates touch the list.
                final WDTLocation.UpdateType type = (WDTLocation.UpdateType)data;
                if(type == WDTLocation.UpdateType.CUSTOM_ALERTS){
                    refreshAlerts();
                    applyPendingSelection();
                }
            }
        };
        location.addObserver(locationObserver);
    }
    
    /**
     * Turns off the location observer.
     */
    private void unobserveLocation() {
        // There is no location before setLocation and no observer before the first
        // observeLocation. The reference is kept after removal, and Observable.deleteObserver
        // ignores an observer that is not registered, so repeated calls have no further effect.
        if(location != null && locationObserver != null){
            location.deleteObserver(locationObserver);
        }
    }
    
    /**
     * Refreshes the list of alerts.
     */
    private void refreshAlerts() {
        // Don't do anything if fragment is not attached or there are no alerts
        if(!FragmentUtils.isFragmentAdded(this) || location == null || location.getCustomAlerts() == null){
            return;
        }
        
        // Each refresh builds a new adapter over the location's current list, so the adapter
        // matches the same list that bindView and the click listener read through alerts.
        alerts = location.getCustomAlerts().getAlerts();
        adapter = new AlertAdapter(CustomAlertListFragment.this, R.layout.listitem_location_alert, alerts);
        this.setListAdapter(adapter);
        
        // Resized before the notify so that the fragment's view height follows the new row count.
        this.resizeListHeight();
        
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Sets the list height to match the content height.
     */
    private void resizeListHeight() {
        // The list height is a fixed row height times the row count. For example, a 60 px row
        // height and 3 alerts give a 180 px list, and an empty list collapses to 0.
        final int height = getResources().getDimensionPixelSize(R.dimen.alertList_height);
        // The cast requires the fragment's view to sit inside a LinearLayout.
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getView().getLayoutParams();
        params.height = height * adapter.getCount();
        getView().requestLayout();
    }
    
    /**
     * Holds the fragment through a WeakReference so the adapter does not keep it alive. Once the
     * reference is cleared, new rows get no click listener and bindView leaves rows unfilled.
     */
    private static class AlertAdapter extends ArrayAdapter<WDTCustomAlert> {
        private WeakReference<CustomAlertListFragment> fragmentRef;
        private LayoutInflater inflater;
        private int layoutRes;
        
        public AlertAdapter(CustomAlertListFragment fragment, int layoutRes, List<WDTCustomAlert> data){
            super(fragment.getActivity(), layoutRes, data);
            
            this.fragmentRef = new WeakReference<CustomAlertListFragment>(fragment);
            this.inflater = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutRes = layoutRes;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            final CustomAlertListFragment fragment = fragmentRef.get();
            final AlertViewHolder holder;
            
            View view;
            // A new row gets a holder that caches its three child views; a recycled row reuses the
            // holder stored in its tag.
            if(convertView == null) {
                view = inflater.inflate(layoutRes, parent, false);
                
                holder = new AlertViewHolder();
                
                view.setTag(holder);
                
                // The listener is attached once per inflated row and stays with the row when it is
                // recycled, because the row's id carries the current position.
                if(fragment != null) {
                    view.setOnClickListener(fragment.alertClickListener);
                }
                
                holder.titleView = (TextView)view.findViewById(android.support.design.R.id.alertTitle);
                holder.expireView = (TextView)view.findViewById(R.id.alertExpire);
                holder.iconView = (ImageView)view.findViewById(R.id.alertIcon);
            }
            else{
                view = convertView;
                holder = (AlertViewHolder)view.getTag();
            }
            
            // The row click listener reads the alert index back from this view id, so a recycled
            // row takes its new position.
            view.setId(position);
            bindView(view, position, holder);
            
            return view;
        }
        
        private void bindView(View view, int position, AlertViewHolder holder){
            
            final CustomAlertListFragment fragment = fragmentRef.get();
            
            // Guards against a cleared fragment and against a position past the end of the alerts
            // list, which refreshAlerts can replace with a shorter one.
            if(fragment == null || fragment.alerts == null || fragment.alerts.size() <= position){
                return;
            }
            
            final WDTCustomAlert item = fragment.alerts.get(position);
            final String title = item.getTitle();
            
            holder.titleView.setText(title);
            
            // Every row gets the same grey background and white title, expiry text and icon tint,
            // whatever the alert.
            view.setBackgroundColor(Color.parseColor("#aaaaaa"));
            holder.titleView.setTextColor(Color.WHITE);
            holder.expireView.setTextColor(Color.WHITE);
            holder.iconView.setColorFilter(Color.WHITE);
            
            // Set expiration text
            WDTDate expireDate = item.getExpirationDate();
            // Shows the expiry as "until" followed by month/day/two-digit year and 12-hour time
            // with AM/PM.
            String text = String.format("until %s",
                    new com.valteno.android.common.dates.DateFormatter("M/d/yy h:mm a").format(expireDate));
            holder.expireView.setText(text);
        }
        
        private static class AlertViewHolder{
            TextView titleView;
            TextView expireView;
            ImageView iconView;
        }
    }
    
    /**
     * Opens the details screen for an alert.
     * @param alert Alert to view details for.
     */
    private void openAlertDetail(WDTCustomAlert alert){
        
        // Clears the app's push notifications before leaving for the detail screen.
        WDTGooglePushService.clearNotifications();
        
        Bundle extras = new Bundle();
        extras.putParcelable("alert", alert);
        extras.putParcelable("location", location);
        
        // The detail activity receives the alert and the location as parcelable extras under
        // "alert" and "location". It is started from the activity's base context with
        // FLAG_ACTIVITY_NEW_TASK.
        ActivityLauncher.launch(getActivity().getBaseContext(), WHTCustomAlertDetailActivity.class, extras, Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    
    /**
     * Attempts to select the pending alert id, if any.
     */
    private void applyPendingSelection(){
        if (this.pendingAlertId != null) {
            // Cleared before the selection, which stores the id again while not attached.
            final String alertId = this.pendingAlertId;
            this.pendingAlertId = null;
            this.selectAlert(alertId);
        }
    }
    
    /**
     * Called to attempt to select an alert
     * @param alertId alert identifier
     */
    public void selectAlert(String alertId){
        
        if(alertId == null){
            return;
        }
        
        // Stored first so that, if the fragment turns out not to be attached below, the id
        // survives as pending for applyPendingSelection.
        this.pendingAlertId = alertId;
        
        // Reloads the list so that the search sees the location's latest alerts; it does nothing
        // when the fragment is detached or the location has no alerts yet.
        this.refreshAlerts();

        // Don't do anything if fragment is not attached
        if(!FragmentUtils.isFragmentAdded(this)){
            return;
        }
        
        // Search through list of alerts looking for a alert with a matching id.
        // If found, then open the alert detail screen.
        boolean found = false;
        if(this.alerts != null){
            // Opens the first alert whose identifier equals alertId. Because the comparison is
            // alertId.equals, an alert with a null identifier simply does not match.
            for(WDTCustomAlert alert : this.alerts){
                if(alertId.equals(alert.getIdentifier())){
                    this.openAlertDetail(alert);
                    found = true;
                    break;
                }
            }
        }
        
        // Cleared whether or not a match was found, so an id that is not in the list is not
        // retried by later custom-alert updates.
        this.pendingAlertId = null;
        
        if(!found && FragmentUtils.isFragmentAdded(this)){
            ((WHTMainActivity)this.getActivity()).showClosablePopup(
                    "Alert not found, network may be slow or alert may have expired. Please wait for the alerts to be refreshed.");
            this.refreshAlerts();
        }
    }
    
    /**
     * Listener for when a list item is clicked.
     */
    private View.OnClickListener alertClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reads back the position that getView stored as the row id. The size check skips a
            // position past the end of the current list, and alerts is set by then because rows
            // exist only after refreshAlerts has assigned it.
            final int position = view.getId();
            
            if(alerts.size() > position){
                final WDTCustomAlert alert = alerts.get(position);
                
                if(alert != null){
                    openAlertDetail(alert);
                }
            }
        }
    };
}
