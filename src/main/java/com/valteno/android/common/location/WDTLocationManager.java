package com.valteno.android.common.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.geocoder.GeocoderLocationFinder;
import com.valteno.android.common.geocoder.LocationFinder;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import unnamed.PrefsStore;

/**
 * The one registry of locations: the device's own location, the locations the user saved (kept
 * in the preference "savedLocations" as a JSON array, so they survive restarts) and the selected
 * one (preference "selectedLocation", its id). Observers are told what changed with an
 * {@link UpdateType}.
 */
public class WDTLocationManager extends Observable {

    /** What changed: the device location, the saved list, the selection, or a failure. */
    public enum UpdateType {
        CURRENT, STATIC, SELECTED, ERROR
    }

    /** Told once an add or a removal is done. */
    public interface Callback {
        void onComplete(boolean success);
    }

    /** The id of the device's location, whose feeds are under /locations/current/. */
    public static final String CURRENT_ID = "current";

    private static final long UPDATE_MILLIS = WDTDate.TIME_UNIT;
    private static final float UPDATE_METERS = 500f;

    private static WDTLocationManager instance;

    private final Context context;
    private final List<WDTLocation> locations = new ArrayList<>();
    private WDTLocation currentLocation;
    private String selectedId;

    /** The registry of the running application (made again for a new application). */
    public static synchronized WDTLocationManager getInstance() {
        Context app = WDTBaseApplication.getInstance();
        if (instance == null || instance.context != app) {
            instance = new WDTLocationManager(app);
            instance.watchDevice();
        }
        return instance;
    }

    private WDTLocationManager(Context context) {
        this.context = context;
        String saved = PrefsStore.getString("savedLocations");
        if (saved != null && saved.length() > 0) {
            try {
                JSONArray array = new JSONArray(saved);
                for (int i = 0; i < array.length(); i++) {
                    locations.add(new WDTLocation(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                locations.clear();
            }
        }
        selectedId = PrefsStore.getString("selectedLocation");
    }

    /** The saved locations, in the order they were added. The same list is kept up to date. */
    public List<WDTLocation> getLocations() {
        return locations;
    }

    public int getLocationCount() {
        return locations.size();
    }

    /** The device's location, or null while it is not known. */
    public WDTLocation getCurrentLocation() {
        return currentLocation;
    }

    /** The device location or a saved location with that id, or null. */
    public WDTLocation getLocation(String id) {
        if (currentLocation != null && currentLocation.getId().equals(id)) {
            return currentLocation;
        }
        for (WDTLocation location : locations) {
            if (location.getId().equals(id)) {
                return location;
            }
        }
        return null;
    }

    /** The selected location, or null while none is selected or it is no longer known. */
    public WDTLocation getSelectedLocation() {
        return selectedId != null ? getLocation(selectedId) : null;
    }

    public void setSelectedLocation(WDTLocation location) {
        selectedId = location != null ? location.getId() : null;
        if (selectedId != null) {
            PrefsStore.putString(selectedId, "selectedLocation");
        } else {
            PrefsStore.remove("selectedLocation");
        }
        PrefsStore.save();
        notifyChange(UpdateType.SELECTED);
    }

    public void addLocation(WDTLocation location, Callback callback) {
        locations.add(location);
        save();
        notifyChange(UpdateType.STATIC);
        if (getSelectedLocation() == null) {
            setSelectedLocation(location);
        }
        callback.onComplete(true);
    }

    /**
     * Fails when the location is not saved. When none is left selected, the device location, else
     * the first saved one, becomes the selected one.
     */
    public void removeLocation(WDTLocation location, Callback callback) {
        boolean removed = locations.remove(location);
        if (removed) {
            save();
        }
        notifyChange(UpdateType.STATIC);
        WDTLocation next = currentLocation != null || locations.isEmpty() ? currentLocation : locations.get(0);
        if (getSelectedLocation() == null && next != null) {
            setSelectedLocation(next);
        }
        callback.onComplete(removed);
    }

    private void save() {
        JSONArray array = new JSONArray();
        for (WDTLocation location : locations) {
            array.put(location.toJSON());
        }
        PrefsStore.putString(array.toString(), "savedLocations");
        PrefsStore.save();
    }

    private void notifyChange(UpdateType type) {
        setChanged();
        notifyObservers(type);
    }

    // The device location
    // ---------------------------------------------------------------------------------------

    /** Takes the last known position of GPS or network now, and each new one as it comes. */
    private void watchDevice() {
        android.location.LocationManager system =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (system == null) {
            return;
        }
        String[] providers = {android.location.LocationManager.GPS_PROVIDER,
                android.location.LocationManager.NETWORK_PROVIDER};
        Location last = null;
        for (String provider : providers) {
            try {
                Location known = system.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
                system.requestLocationUpdates(provider, UPDATE_MILLIS, UPDATE_METERS,
                        deviceListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission or no such provider: that provider gives no position
            }
        }
        if (last != null) {
            onDeviceLocation(last);
        }
    }

    private final LocationListener deviceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onDeviceLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * The device location moves to the position (it is made on the first one, named "Current
     * Location"), and then takes the name of the nearest known place.
     */
    private void onDeviceLocation(Location position) {
        if (currentLocation == null) {
            currentLocation = new WDTLocation(CURRENT_ID, "Current Location",
                    position.getLatitude(), position.getLongitude(), null, null, true);
        } else {
            currentLocation.moveTo(position.getLatitude(), position.getLongitude());
        }
        notifyChange(UpdateType.CURRENT);

        final WDTLocation located = currentLocation;
        new GeocoderLocationFinder().findNearest(position.getLatitude(), position.getLongitude(),
                new LocationFinder.Listener() {
                    @Override
                    public void onFound(LocationFinder finder, ArrayList<WDTLocation> places) {
                        if (!places.isEmpty() && located == currentLocation) {
                            located.rename(places.get(0).getName());
                            notifyChange(UpdateType.CURRENT);
                        }
                    }

                    @Override
                    public void onError(LocationFinder finder, String errmsg) {
                    }
                });
    }
}
