/*
 * Shows a list of alerts for one location and opens the lightning detail activity for it. The list
 * holds at most one row, present when the location reports a lightning alert. setLocation or
 * setData supplies the location; an Observer on it rebuilds the list on lightning updates while
 * the app is in the foreground, and that Observer is removed in onPause and added again in
 * onResume. If a launch is asked for before the location has alerts, pendingLaunch defers it to
 * the next onResume. While resumed, a timer rebinds the rows so their time text is recomputed, and
 * tapping any row opens the detail activity.
 */
package com.valteno.android.whitelabel.fragments.location.lightning;

import android.app.Activity;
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
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.push.WDTGooglePushService;
import com.valteno.android.pushlib.WDTPushAlert;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import unnamed.ActivityLauncher;
import unnamed.FragmentUtils;
import unnamed.LocationAlertFormatter;
import unnamed.RepeatingTimer;
import unnamed.ResourceUtil;
import unnamed.TimingConstants;
import unnamed.WeatherIconMapper;

public class LocationAlertFragment extends ListFragment
{
    private final long refreshInterval = 30 * TimingConstants.SECOND;

    /**
     * Set by openDetailActivity when the location or its alerts are missing, and read in onResume.
     */
    private boolean pendingLaunch = false;

    private WDTPushAlert pushAlert;
    private WDTLocation location;
    private AlertAdapter adapter;
    private Observer locationObserver;

    /**
     * Made anew with each view; refreshList refills it, and the adapter reads its rows from it by
     * position.
     */
    private ArrayList<String> alertLabels;

    private RepeatingTimer refreshTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_location_alert_list, container, false);

        alertLabels = new ArrayList<>();

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Observes the location again, as onPause stopped it.
        if (location != null)
        {
            observeLocation(location);
        }
        refreshList();
        // pendingLaunch is cleared after the attempt, whatever the result, so a deferred launch is
        // tried on one resume only.
        if (pendingLaunch)
        {
            openDetailActivity();
            pendingLaunch = false;
        }

        if (refreshTimer == null)
        {
            // The first resume builds the timer around adapterRefresher; later resumes only resume
            // it.
            refreshTimer = new RepeatingTimer(adapterRefresher, refreshInterval, 0L, true);
        }
        else
        {
            refreshTimer.resume();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The observer is removed on pause and added again on resume.
        unobserveLocation();
        if (refreshTimer != null){
            refreshTimer.pause();
        }
    }

    public void setLocation(WDTLocation location)
    {
        // Called before the field is replaced, because unobserveLocation removes the observer from
        // the old location held in this.location.
        observeLocation(location);
        this.location = location;

        refreshList();
    }

    private void observeLocation(WDTLocation location)
    {
        unobserveLocation();
        this.locationObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // The cast requires the notification data to be a WDTLocation.UpdateType, or null,
                // which never matches. Only lightning changes seen while the app is in the
                // foreground rebuild the list.
                if (WDTBaseApplication.getInstance().isInForeground() && (WDTLocation.UpdateType) data == WDTLocation.UpdateType.LIGHTNING)
                {
                    refreshList();
                }
            }
        };
        // Uses java.util.Observable, so update is called whenever the location notifies its
        // observers.
        location.addObserver(this.locationObserver);
    }

    private void unobserveLocation()
    {
        // Removes the observer from the location held in the field, which must still be the one it
        // was added to.
        if (this.location != null && this.locationObserver != null)
        {
            this.location.deleteObserver(this.locationObserver);
        }
    }

    private void refreshList()
    {
        // Without an active fragment, a location or its alerts, the list is left as it was.
        if (!FragmentUtils.isActive(this) || location == null || location.getAlerts() == null)
        {
            return;
        }
        alertLabels.clear();

        if (location.getAlerts().hasLightningAlert())
        {
            String label = ResourceUtil.getString(R.string.lightningAlertLabel);
            alertLabels.add(label);
        }

        // A new adapter is built and set on every refresh rather than reusing the old one.
        adapter = new AlertAdapter(this, R.layout.listitem_location_alert, alertLabels);
        this.setListAdapter(adapter);
        adjustListHeight();
        adapter.notifyDataSetChanged();
    }

    private void adjustListHeight()
    {
        //adjust the list height to fit its items
        final int itemHeight = getResources().getDimensionPixelSize(R.dimen.alertList_height);
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)getView().getLayoutParams();
        // The list height is one item height per row, so no alert gives height 0 and one alert
        // gives a single item height; the cast requires a LinearLayout parent.
        layoutParams.height = itemHeight * adapter.getCount();
        getView().requestLayout();
    }

    public void setData(WDTPushAlert alert, WDTLocation location)
    {
        this.location = location;
        this.pushAlert = alert;

        // Opens the detail activity now if the alerts are loaded; otherwise the launch waits for
        // the next onResume.
        openDetailActivity();
    }

    public void openDetailActivity()
    {
        // A launch is deferred when the location is null or has no alerts.
        pendingLaunch = (location == null || location.getAlerts() == null);
        if (pendingLaunch || !FragmentUtils.isActive(this))
        {
            return;
        }

        // Push notifications are cleared before the detail activity opens.
        WDTGooglePushService.clearNotifications();

        Activity activity = getActivity();

        Bundle extras = new Bundle();
        extras.putParcelable("location", location);
        // These keys are the ones WHTLightningDetailActivity reads from its intent extras.
        extras.putParcelable("pushalert", pushAlert);

        ActivityLauncher.launch(activity.getBaseContext(), WHTLightningDetailActivity.class,
                extras, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Every row shares this listener, so a tap on any row does the same thing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openDetailActivity();
        }
    };

    private Runnable adapterRefresher = new Runnable() {
        @Override
        public void run() {
            // Only rebinds the existing rows, which recomputes the expire text; the labels are not
            // rebuilt.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Holds the fragment through a WeakReference and reads the labels and location from it; once
     * the fragment is collected, rows are left unbound.
     */
    private static class AlertAdapter extends ArrayAdapter<String>
    {
        private static class ViewHolder
        {
            TextView titleView;
            TextView expireView;
            ImageView iconView;
        }

        private WeakReference<LocationAlertFragment> ownerRef;
        private LayoutInflater inflater;
        private int itemLayout;

        public AlertAdapter(LocationAlertFragment owner, int resource, List<String> objects)
        {
            super(owner.getActivity(), resource, objects);
            ownerRef = new WeakReference<>(owner);

            inflater = (LayoutInflater) owner.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemLayout = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LocationAlertFragment owner = ownerRef.get();
            View view;
            if (convertView == null)
            {
                view = inflater.inflate(itemLayout, parent, false);

                ViewHolder holder = new ViewHolder();
                // The id is set only when a row is inflated; a recycled view keeps the position it
                // was first made for.
                view.setId(position);
                view.setTag(holder);
                if (owner != null)
                {
                    view.setOnClickListener(owner.clickListener);
                }

                holder.titleView = (TextView) view.findViewById(android.support.design.R.id.alertTitle);
                holder.expireView = (TextView) view.findViewById(R.id.alertExpire);
                holder.iconView = (ImageView) view.findViewById(R.id.alertIcon);
            }
            else
            {
                view = convertView;
            }

            ViewHolder holder = (ViewHolder)view.getTag();
            bindRow(view, position, holder);

            return view;
        }

        private void bindRow(View view, int position, ViewHolder holder)
        {
            LocationAlertFragment owner = ownerRef.get();
            if (owner != null)
            {
                // Positions beyond the current labels are left unbound.
                if (owner.alertLabels == null || owner.alertLabels.size() <= position)
                {
                    return;
                }

                String label = owner.alertLabels.get(position);

                //fill in the title and expiration
                holder.titleView.setText(label);
                // Every row gets the same red background and thunderstorm icon.
                int backgroundColor = Color.parseColor("#ff0000");
                view.setBackgroundColor(backgroundColor);

                int iconId = WeatherIconMapper.getIconResId("thunderstorms");
                holder.iconView.setImageResource(iconId);
                // The time text comes from the owner's location, so the periodic rebind keeps it
                // current.
                String expire = LocationAlertFormatter.getAlertTimeText(owner.location);
                holder.expireView.setText(expire);
            }
        }
    }
}
