/*
 * Shows one location on a Google map with a radar overlay, a lightning layer drawn on that
 * overlay, a marker, a circle for the detection radius, and a text label below the map.
 * newInstance stores the push alert and location in fields, and onActivityCreated restores them
 * from saved state, sets up the MapView and fills the label. The map itself is drawn later, when
 * the asynchronous map callback fires. While resumed, a repeating timer rebuilds the radar overlay
 * and lightning layer; onPause pauses the timer and removes them. The other lifecycle overrides
 * forward their calls to the MapView, so they rely on initMap having run first.
 */
package com.valteno.android.whitelabel.fragments.location.lightning;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.maps.lightning.WDTLightningController;
import com.valteno.android.googlemapslib.WDTSwarmManager;
import com.valteno.android.googlemapslib.WDTSwarmOverlay;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.whitelabel.fragments.map.controllers.WHTLightningStrikeClusterer;

import unnamed.AppConfig2;
import unnamed.AppSettings;
import unnamed.ColorUtils;
import unnamed.FragmentUtils;
import unnamed.MapUtils;
import unnamed.RepeatingTimer;
import unnamed.ResourceUtil;
import unnamed.TimingConstants;

public class LightningDetailFragment extends Fragment
{
    /**
     * Overlays are rebuilt once per interval of thirty TimingConstants.SECOND units while resumed.
     */
    private final long refreshInterval = 30 * TimingConstants.SECOND;

    private WDTPushAlert pushAlert;
    private WDTLocation location;

    private MapView mapView;
    /**
     * Null until the map-ready callback runs; until then the refresher's addRadarOverlay call
     * creates nothing.
     */
    private GoogleMap map;
    /**
     * Replaced on each addRadarOverlay call and handed to the lightning controller as the layer it
     * draws on; null after removeRadarOverlay or when no map is ready.
     */
    private WDTSwarmOverlay swarmOverlay;
    /**
     * Created lazily by addLightningLayer and dropped by stopLightning, so each pause and resume
     * cycle gets a new controller.
     */
    private WDTLightningController lightningController;
    private TextView labelView;
    private Circle rangeCircle;
    /**
     * Created on the first resume; later pauses and resumes reuse the same timer.
     */
    private RepeatingTimer refreshTimer;

    public LightningDetailFragment()
    {
        rangeCircle = null;
    }

    /**
     * Returns null without a location, and callers must handle that. The values go into fields,
     * not arguments; an instance recreated by the system takes them back from its saved state.
     */
    public static LightningDetailFragment newInstance(WDTPushAlert alert, WDTLocation location)
    {
        if (location == null)
        {
            return null;
        }

        LightningDetailFragment f = new LightningDetailFragment();
        f.storeAlertAndLocation(alert, location);
        return f;
    }

    /**
     * Shared by newInstance and by the restore path in onActivityCreated, where a missing bundle
     * entry yields null.
     */
    private void storeAlertAndLocation(WDTPushAlert alert,
                                       WDTLocation location)
    {
        this.pushAlert = alert;
        this.location = location;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_lightning_detail, container, false);
        labelView = (TextView)v.findViewById(R.id.bottomLabel);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // A recreated fragment never went through newInstance, so its fields are empty until they
        // are read back under the keys onSaveInstanceState writes.
        if (savedInstanceState != null)
        {
            storeAlertAndLocation(savedInstanceState.getParcelable("pushalert"), savedInstanceState.getParcelable("location"));
        }
        // Must run after onCreateView: initMap needs getView(), and updateLabel needs labelView.
        initMap(savedInstanceState);
        updateLabel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pushalert", pushAlert);
        outState.putParcelable("location", location);
        // The MapView writes its own state into the same bundle and gets it back through
        // mapView.onCreate in initMap.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The timer is paused before the overlays are removed, so the refresher stops re-adding
        // them.
        stopRefresh();
        clearMapOverlays();
        mapView.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The MapView is resumed before the refresh timer starts, so the overlays are rebuilt on a
        // running map.
        mapView.onResume();
        startRefresh();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        mapView.onLowMemory();

        // The controller is null after a pause, because stopLightning drops it.
        if (lightningController != null)
        {
            lightningController.clearCache();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The map view is made again with each view, so it is destroyed with it.
        mapView.onDestroy();
    }

    private void startRefresh()
    {
        if (refreshTimer == null)
        {
            // The first call builds the timer around mapRefresher; later calls only resume it.
            refreshTimer = new RepeatingTimer(mapRefresher, refreshInterval, 0L, true);
        }
        else
        {
            refreshTimer.resume();
        }
    }

    private void stopRefresh()
    {
        if (refreshTimer != null)
        {
            refreshTimer.pause();
        }
    }

    private Runnable mapRefresher = new Runnable() {
        @Override
        public void run() {
            // A tick that arrives while FragmentUtils.isActive reports false does nothing.
            if (FragmentUtils.isActive(LightningDetailFragment.this)) {
                //re-add the overlays
                LightningDetailFragment.this.addRadarOverlay(map);
                // Runs after addRadarOverlay so that it receives the overlay just created; with no
                // map, that overlay is null and the lightning layer is skipped.
                LightningDetailFragment.this.addLightningLayer(swarmOverlay);
            }
        }
    };

    private void initMap(Bundle savedInstanceState)
    {
        mapView = (MapView)getView().findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        WDTSwarmManager.getInstance().attachMapView(mapView, null);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                // Maps is initialized before drawMap uses CameraUpdateFactory and the map.
                MapsInitializer.initialize(getActivity());
                drawMap(googleMap);
            }
        });
    }

    /**
     * Undoes what drawMap and the refresher add, except the location marker.
     */
    private void clearMapOverlays()
    {
        //remove the range circle
        MapUtils.removeCircle(rangeCircle);

        stopLightning();
        removeRadarOverlay();
    }

    private void updateLabel()
    {
        if (location == null)
        {
            labelView.setText("");
        }
        else
        {
            final float distanceKilometers = AppSettings.getLightningRadiusKm();
            // Converts at 0.621371 miles per kilometre and truncates, so 40 km gives 24.85, which
            // shows as 24 miles; the kilometre figure is truncated too, so 40.9 shows as 40km.
            final int distanceMiles = (int)(distanceKilometers * 0.621371f);

            String defaultText = String.format(
                                    "Lightning strikes detected within %d miles (%dkm)\nof %s",
                                    distanceMiles,
                                    (int)distanceKilometers,
                                    location.getName());

            // A push alert's own message takes the place of the default text.
            labelView.setText(pushAlert != null ? pushAlert.getMessage() : defaultText);
        }

    }

    private void drawMap(GoogleMap googleMap)
    {
        // Kept in the field so that the timer's refresher can rebuild the overlays on it.
        map = googleMap;
        MapUtils.setupMap(map);
        moveCameraToLocation(map);
        addLocationMarker(map);

        //add the radar overlay first, so it will be behind
        addRadarOverlay(map);

        //add Lightning, over the top of the radar overlay
        addLightningLayer(swarmOverlay);

        if (location != null)
        {
            //add a circle around the center of the location, to show the detection radius
            double circleRadius = AppSettings.getLightningRadiusKm() * 1000;   //uses meters
            int baseColor = Color.argb(255, 127, 0, 127);
            // The fill and the outline use the same base color with different alpha arguments, 0.2
            // and 0.4.
            int circleMainColor = ColorUtils.withAlpha(baseColor, 0.2f);
            int boundaryColor = ColorUtils.withAlpha(baseColor, 0.4f);
            MapUtils.addRangeCircle(map, rangeCircle, location.getLatLng(), circleRadius, circleMainColor, boundaryColor);
        }
    }

    private void moveCameraToLocation(GoogleMap map)
    {
        if (location == null)
        {
            return;
        }

        LatLng position = location.getLatLng();

        CameraPosition initialCameraPosition = new CameraPosition.Builder()
                .target(position)
                .zoom(10f)
                .build();
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(initialCameraPosition);
        map.moveCamera(update);
    }

    private void addLocationMarker(GoogleMap map)
    {
        LatLng markerPosition = location.getLatLng();
        String locationName = location.getName();
        map.addMarker(new MarkerOptions().position(markerPosition).title(locationName));
    }

    private void addRadarOverlay(GoogleMap map)
    {
        // The previous overlay is removed first, so the fragment holds at most one at a time.
        removeRadarOverlay();

        if (map != null)
        {
            String baseLayer = ResourceUtil.getString(R.string.radarBaseLayer);
            swarmOverlay = WDTSwarmManager.getInstance().createOverlay("overlaynone", baseLayer);
        }
    }

    private void removeRadarOverlay()
    {
        if (swarmOverlay != null)
        {
            swarmOverlay.remove();
            swarmOverlay = null;
        }
    }

    private void addLightningLayer(WDTSwarmOverlay swarmOverlay)
    {
        // Runs only when a radar overlay exists and lightning is enabled in AppConfig2.
        if (swarmOverlay != null && AppConfig2.getInstance().isLightningEnabled())
        {
            // The retain time is read only when a controller is built, so a changed setting takes
            // effect after the next pause.
            if (lightningController == null)
            {
                int maxRetainSeconds = AppSettings.getLightningRetainTime();
                lightningController = new WDTLightningController(getActivity());
                lightningController.setMaxRetainSeconds(maxRetainSeconds);
            }

            // A new clusterer is bound on every call, tying the controller to the overlay the
            // refresher just created.
            WHTLightningStrikeClusterer clusterer = new WHTLightningStrikeClusterer(getActivity());
            lightningController.setClusterer(clusterer, swarmOverlay);
            lightningController.setEnabled(true);
        }

    }

    private void stopLightning()
    {
        if (lightningController != null)
        {
            lightningController.setEnabled(false);
        }
        // The reference is dropped even after disabling, so the next addLightningLayer builds a
        // new controller.
        lightningController = null;
    }
}
