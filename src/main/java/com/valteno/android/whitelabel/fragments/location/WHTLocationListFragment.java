/*
 * A media panel that lists the user's saved locations plus an entry for the device's current
 * location, and keeps one location selected and refreshed. It observes WDTLocationManager from
 * onCreate to onDestroy. Static updates redraw the list, other updates show and refresh the
 * current location, and every update hides the popup and retries the initial selection until it
 * succeeds. Tapping a row or the current-location entry selects it through the manager.
 * Long-pressing a row offers to remove it, and removing the selected location moves the selection
 * to the previous row or to the current location. While resumed, and once a location is selected,
 * a Handler reruns the refresh every refreshInterval milliseconds.
 */
package com.valteno.android.whitelabel.fragments.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.store.WHTStoreFragment;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import unnamed.ImageUtils;
import unnamed.TimingConstants;
import unnamed.FragmentFactory;
import unnamed.MediaFragment;
import unnamed.FragmentUtils;
import unnamed.AppConfig2;

/**
 * Shows a list of the locations the user has entered.
 *
 */
public class WHTLocationListFragment extends MediaFragment {

    private ListView listView;
    private LocationAdapter adapter;
    private TextView currentLocationView;
    private TextView addLocationView;

    /**
     * Set once a location has been selected or refreshed. While false, every WDTLocationManager
     * update retries selectInitialLocation, and onResume does not start the refresh loop.
     */
    private boolean locationSelected = false;

    /**
     * Created in onCreate on the main thread, so the posted refresh runs on the UI thread.
     */
    private Handler handler = null;
    /**
     * Used as the delay for postDelayed, so it is in milliseconds.
     */
    private int refreshInterval = TimingConstants.REFRESH_INTERVAL;
    /**
     * The task reschedules itself before refreshing, so the loop keeps going until onPause removes
     * the pending post.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            handler.postDelayed(refreshTask, refreshInterval);
            refreshSelectedLocation();
        }
    };

    /**
     * Held in a field so that onDestroy can remove the same instance it added.
     */
    private Observer locationObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {

            // An argument that is not an UpdateType skips the redraw, but still hides the popup
            // and retries the selection.
            if(o instanceof WDTLocationManager.UpdateType) {

                if(o.equals(WDTLocationManager.UpdateType.STATIC)) {
                    refreshList();
                } else {
                    showCurrentLocation();
                }
            }

            // getActivity is null while the fragment is detached, so the popup is left alone then.
            if(getActivity()!=null) {
                ((WHTMainActivity)getActivity()).hidePopup();
            }

            if(!locationSelected) {
                selectInitialLocation();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WDTLocationManager.getInstance().addObserver(locationObserver);
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WDTLocationManager.getInstance().deleteObserver(locationObserver);
    }

    /**
     * This fragment is hidden when showAddLocation puts a fragment over it. Showing it again turns
     * the touch block on and redraws the list, so locations added meanwhile appear.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {

        WHTMainActivity wActivity = (WHTMainActivity)getActivity();

        if(wActivity!=null) {
            if(hidden) {
                wActivity.hideTouchBlock();
            } else {
                wActivity.showTouchBlock();

                Log.d("WHTLoc", "WHTLocationListFragment.onHiddenChanged() - refreshLocationList");
                refreshList();
            }
        }
    }

    @Override
    public String getTitle() {
        return "Manage Locations";
    }

    @Override
    public String getImage() {
        return "add";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_location, container, false);

        currentLocationView = (TextView)v.findViewById(R.id.currentLocationLayout);
        currentLocationView.setCompoundDrawablesWithIntrinsicBounds(
                com.valteno.android.whitelabel.R.drawable.current_location, 0, 0, 0);
        currentLocationView.setOnClickListener(
                new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WDTLocation currentLocation =
                                        WDTLocationManager.getInstance().getCurrentLocation();
                                setSelectedLocation(currentLocation);
                                // In full-screen mode, popping the back stack closes the panel
                                // once a location is chosen.
                                if (listener.isFullScreen()) {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            }
                        }
        );
        // Visibility is decided only here, so a current location that appears later updates the
        // text but does not show this view.
        boolean hasCurrentLocation = (WDTLocationManager.getInstance().getCurrentLocation()!=null);
        if (!hasCurrentLocation) {
            currentLocationView.setVisibility(View.GONE);
        }

        addLocationView = (TextView)v.findViewById(R.id.addLocationLayout);
        addLocationView.setCompoundDrawablesWithIntrinsicBounds(
                com.valteno.android.whitelabel.R.drawable.interface_add, 0, 0, 0);
        ImageUtils.tintDrawables(addLocationView, Color.BLACK);
        updateAddButton();

        addLocationView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddLocation();
                    }
                }
        );
        listView = (ListView)v.findViewById(R.id.locationListView);

        listView.setSelected(true);

        // Listen for clicks on the list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onLocationClicked(view, position);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                showRemoveDialog(view, position);
                return true;
            }
        });

        return v;
    }

    /**
     * The label text tells an add row from a location row; the tag is the ViewHolder that
     * LocationAdapter sets on each row.
     */
    private void showRemoveDialog(View v, int index) {

        // Only allow removal with location rows (not Add Location rows)
        ViewHolder viewHolder = (ViewHolder)v.getTag();
        if("Add Location...".equals(viewHolder.label.getText())==false) {
            final int position = index;
            // The row's index and location are captured now, because the list can change before
            // the user confirms.
            final WDTLocation removed = adapter.getItem(index);

            AlertDialog.Builder removeDialog = new AlertDialog.Builder(getActivity());
            removeDialog
                    .setMessage("Remove " + removed.getName() + "?")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {

                                    // The selection is read before removal, so the callback can
                                    // tell whether the removed location was the selected one.
                                    final WDTLocation current =
                                            WDTLocationManager.getInstance().getSelectedLocation();
                                    ((WHTMainActivity)getActivity()).showPopup(
                                            "Removing " + removed.getName() + " ...");
                                    WDTLocationManager.getInstance().
                                            removeLocation(removed, new WDTLocationManager.Callback() {

                                        @Override
                                        public void onComplete(boolean success) {

                                            if(success) {

                                                // Compared by name, so another location with the
                                                // same name also counts as the selected one. With
                                                // none selected, the registry picks the next one.
                                                if(current!=null && removed.getName().equals(current.getName())) {

                                                    // For example, removing the selected row at position
                                                    // 3 selects the row at position 2. Removing it at
                                                    // position 0 gives -1, which falls back to the
                                                    // current location by simulating a tap on its view;
                                                    // that tap also pops the back stack in full-screen
                                                    // mode.
                                                    int newPosition = position - 1;

                                                    if(newPosition < 0) {

                                                        // Go to current location
                                                        if(WDTLocationManager.getInstance().getCurrentLocation()!=null) {
                                                            currentLocationView.performClick();
                                                        }
                                                    } else {

                                                        // Select the previous item
                                                        WDTLocation next = adapter.getItem(newPosition);
                                                        refreshLocation(next);
                                                        setSelectedLocation(next);
                                                    }
                                                }
                                            }

                                            // The dialog is dismissed only once the manager calls
                                            // back, whether or not removal succeeded.
                                            dialog.dismiss();
                                        }
                                    });
                                }})
                    .show();
        }
    }

    /**
     * Selects the tapped row through the manager, and in full-screen mode closes the panel.
     */
    private void onLocationClicked(View v, int position) {

            // Current location set from list now.
            final WDTLocation weatherLocation = adapter.getItem(position);
            setSelectedLocation(weatherLocation);

        if(listener.isFullScreen()) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        List<WDTLocation> locList = WDTLocationManager.getInstance().getLocations();
        // refreshList only notifies this adapter and never rebuilds it, so the rows follow
        // whatever this returned list holds.
        adapter = new LocationAdapter(getActivity(), R.layout.listitem_location, locList);

        listView.setAdapter(adapter);
        // This is the first attempt at a selection; if it finds nothing to select, the location
        // observer retries on each update.
        selectInitialLocation();

        updateHeaderVisibility();
        setupFooter();
        resizeList();
    }

    private void updateHeaderVisibility() {

        // The header shows only in full-screen mode.
        int visible = View.VISIBLE;
        if(listener.isFullScreen()==false) {
            visible = View.GONE;
        }

        View headerBar = getView().findViewById(R.id.locationHeaderBar);
        headerBar.setVisibility(visible);
    }

    private void setupFooter() {

        boolean footerVisible = listener.isFullScreen();
        // The footer and its buttons are set up only in full-screen mode.
        int visible = View.VISIBLE;
        if(footerVisible==false) {
            visible = View.GONE;
        }

        View footerBar = getView().findViewById(R.id.locationFooterBar);
        footerBar.setVisibility(visible);

        if(footerVisible) {

            // Block touches from reaching the views below
            footerBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            View settingsFooter = footerBar.findViewById(R.id.settingsButton);
            settingsFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((WHTMainActivity) getActivity()).showSettingsScreen();
                }
            });

            View supportFooter = footerBar.findViewById(R.id.supportButton);
            supportFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((WHTMainActivity) getActivity()).showSupportScreen();
                }
            });
        }
    }

    @Override
    public String getMediaType() {
        return "LocationList";
    }

    @Override
    public void onResume() {
        super.onResume();

        // post runs the task almost at once and then every interval. A selection made after this
        // point starts the loop only on the next resume.
        if(locationSelected) {
            handler.post(refreshTask);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing the pending refreshTask stops the self-rescheduling loop.
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(null);
    }

    private void setSelectedLocation(WDTLocation weatherLocation) {

        WDTLocationManager.getInstance().setSelectedLocation(weatherLocation);
    }

    /**
     * Chooses a location in priority order. First, when the last selected location has the same id
     * as the current one, the current location is refreshed. Next, the saved location whose id
     * matches the last selection is refreshed. Last, the current location becomes the selection.
     * The first two leave the manager's selection as it is, and with no current location and no
     * match, nothing is selected.
     */
    private void selectInitialLocation() {

        WDTLocation lastSelectedLocation =
                WDTLocationManager.getInstance().getSelectedLocation();
        WDTLocation currentLocation =
                WDTLocationManager.getInstance().getCurrentLocation();

        boolean canUseCurrent = (currentLocation!=null);

        // Use current location, if available
        if(canUseCurrent) {

            // The current location's name is set on every call, even when no selection follows.
            currentLocationView.setText(currentLocation.getName());
            if (!locationSelected && lastSelectedLocation!=null && lastSelectedLocation.getId().equals(
                    currentLocation.getId())) {
                refreshLocation(currentLocation);
                locationSelected = true;
                return;
            }
        }

        // Otherwise use the last selected location, if it is still saved
        List<WDTLocation> locList = WDTLocationManager.getInstance().getLocations();
        if (!locationSelected && lastSelectedLocation!=null) {
            for (WDTLocation location : locList) {

                boolean canUseLastLocation = lastSelectedLocation.getId().equals(
                        location.getId());
                if (canUseLastLocation) {

                    refreshLocation(location);
                    locationSelected = true;
                    return;
                }
            }
        }

        if(canUseCurrent) {
            setSelectedLocation(currentLocation);
            showCurrentLocation();
            locationSelected = true;
        }
    }

    private void refreshList() {

        // The list height follows the location count, so it is resized along with the data.
        adapter.notifyDataSetChanged();
        resizeList();
        updateAddButton();
    }

    private void showCurrentLocation() {

        WDTLocation curLoc = WDTLocationManager.getInstance().getCurrentLocation();
        if(curLoc!=null) {

            currentLocationView.setText(curLoc.getName());
            // Refreshes the current location without selecting it.
            refreshLocation(curLoc);
        }
    }

    private void refreshSelectedLocation() {

        WDTLocation selectedLocation = WDTLocationManager.getInstance().getSelectedLocation();
        if(selectedLocation!=null) {

            refreshLocation(selectedLocation);
        }
    }

    private void refreshLocation(WDTLocation wdtLocation) {

        if(wdtLocation!=null) {
                wdtLocation.refresh();
        }
    }

    private void resizeList() {

        // Returns early while not attached, because getResources needs a host activity.
        if(!FragmentUtils.isFragmentAdded(this)) {
            return;
        }

        int height = getResources().getDimensionPixelSize(R.dimen.locationList_height);

        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams)listView.getLayoutParams();
        // For example, 3 locations with a locationList_height of 60 px give a 180 px list that
        // shows every row without scrolling. The height uses the manager's count, not the
        // adapter's.
        listParams.height = (height * WDTLocationManager.getInstance().getLocationCount());
        listView.getParent().requestLayout();
    }

    /**
     * True while the saved count is below the configured maximum; for example, with a maximum of
     * 5, a count of 4 gives true and a count of 5 gives false.
     */
    public boolean loadMediaConfig() {
        return AppConfig2.getInstance().getMaxLocations() > WDTLocationManager.getInstance().getLocationCount();
    }

    private void showAddLocation() {

        // "Add Location..." opens the search, and any other label ("More Locations...") opens the
        // store. Either choice is replaced below when FragmentFactory finds the class.
        Fragment addLocFrag = addLocationView.getText().toString().equals("Add Location...")
                ?
                new LocationSearchFragment()
                :
                new WHTStoreFragment();

        Object addLocationClass = FragmentFactory.findClass("WHTWxOpsAddLocationFragment");
        if (addLocationClass != null) {
            addLocFrag = FragmentFactory.createInstance("WHTWxOpsAddLocationFragment");
        }

        // The new fragment goes over fullScreenLayout while this one is hidden, which triggers
        // onHiddenChanged. Back reverses both.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.transition_from_right,
                        R.anim.transition_to_left,
                        R.anim.transition_to_right,
                        R.anim.transition_from_left)
                .add(R.id.fullScreenLayout, addLocFrag)
                .hide(this)
                .addToBackStack("locationSearchFragmentTag")
                .commit();
    }

    private void updateAddButton() {

        boolean asset = AppConfig2.getInstance().isAvailable(
            AppConfig2.Upgrade.NUM_LOCATIONS);
        // Below the limit the button reads "Add Location...". At the limit with the NUM_LOCATIONS
        // upgrade available, it reads "More Locations...". At the limit without the upgrade, it is
        // hidden. For example, a maximum of 5, a count of 5 and the upgrade available give "More
        // Locations...".
        if(asset || loadMediaConfig()) {

            String text = "Add Location...";
            if (loadMediaConfig() == false) {
                text = "More Locations...";
            }

            addLocationView.setText(text);
            addLocationView.setVisibility(View.VISIBLE);
        } else {
            addLocationView.setVisibility(View.GONE);
        }
    }

    /**
     * Stored as each row's tag; showRemoveDialog reads its label to tell row kinds apart.
     */
    private static class ViewHolder {
        TextView label;
    }

    private static class LocationAdapter extends ArrayAdapter<WDTLocation> {

        LayoutInflater inflater;

        public LocationAdapter(Context context, int resource, List<WDTLocation> objects) {
            super(context, resource, objects);

            inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_location, parent, false);

                viewHolder = new ViewHolder();
                // The inflated root of listitem_location must itself be a TextView, or this cast
                // throws.
                viewHolder.label = (TextView)convertView;

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            WDTLocation location = this.getItem(position);
            String label = location.getName();

            // Recycled rows are relabelled here on every bind, so a reused row never keeps an old
            // name.
            viewHolder.label.setText(label);

            return convertView;
        }
    }
}
