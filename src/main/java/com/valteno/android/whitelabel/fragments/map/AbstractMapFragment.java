/*
 * Shows a Google map inside a media fragment and layers weather data on it: an animated swarm
 * overlay for radar or clouds, social weather and storm report markers, lightning, and ops hazard
 * polygons with tappable markers. Lifecycle callbacks drive the flow: onCreateView loads config,
 * onActivityCreated builds the MapView and asks for the map asynchronously, and once the map has
 * loaded, the camera is placed, location markers are added and overlays are built. Two
 * RefreshTimers, resumed in onResume and paused in onPause, periodically rebuild the swarm overlay
 * and reload ops shapes. UI listeners write PrefsStore values that later rebuilds read back, and
 * hiding the fragment saves the camera and overlay product before dropping the map.
 */
package com.valteno.android.whitelabel.fragments.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.common.gui.WDTImageToggleButton;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.maps.lightning.WDTLightningController;
import com.valteno.android.googlemapslib.WDTSwarmManager;
import com.valteno.android.googlemapslib.WDTSwarmOverlay;
import com.valteno.android.googlemapslib.WDTSwarmOverlayListener;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.customAlert.WHTCustomAlertDetailActivity;
import com.valteno.android.whitelabel.fragments.map.controllers.WHTLightningStrikeClusterer;
import com.valteno.android.whitelabel.fragments.map.controllers.SocialWeatherController;
import com.valteno.android.whitelabel.fragments.map.controllers.StormReportController;
import com.valteno.android.whitelabel.fragments.media.MediaProvider;
import com.valteno.android.whitelabel.fragments.mediaViewer.VideoViewerFragment;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaViewerFragment;
import com.valteno.android.whitelabel.fragments.social.WHTSocialWeatherActivity;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import unnamed.AppConfig2;
import unnamed.AppSettings;
import unnamed.ActivityLauncher;
import unnamed.AlertRepository;
import unnamed.ConfigUtils;
import unnamed.DebugLog;
import unnamed.FeatureParams;
import unnamed.JournalistFeed;
import unnamed.MediaDetails;
import unnamed.MediaFragment;
import unnamed.MediaItem;
import unnamed.PushMessageUtils;
import unnamed.OverlayInfo;
import unnamed.OverlayLoader;
import unnamed.PrefsStore;
import unnamed.PushMessage;
import unnamed.RefreshTimer;
import unnamed.ResourceUtil;
import unnamed.TimingConstants;

public abstract class AbstractMapFragment extends MediaFragment implements DialogInterface.OnDismissListener, CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnInfoWindowClickListener, WDTImageToggleButton.OnCheckedChangeListener,
        WDTSwarmOverlayListener {

    /**
     * Last-resort camera target, used by buildCameraPosition only when there is no pending center,
     * no usable saved position and no configured default.
     */
    private static final LatLng DEFAULT_CENTER = new LatLng(35.3331, -97.2778);
    /**
     * Created lazily by updateOverlayControllers while lightning is both preferred and enabled in
     * AppConfig2, and set back to null when it is turned off.
     */
    private WDTLightningController lightningController;
    /**
     * Ops hazard shapes currently on the map; clearOpsOverlays removes them from the map and
     * empties the list, but keeps the list object for the next load.
     */
    private List<Polygon> polygons;
    private List<Marker> markers;
    /**
     * Maps each ops marker to its OverlayInfo so onInfoWindowClick can find the alert id behind a
     * tapped marker.
     */
    private HashMap<Marker, OverlayInfo> opsAnnotations;

    /**
     * Replaced wholesale by each ops load, and searched by identifier when an ops marker's info
     * window is tapped.
     */
    private ArrayList<WDTCustomAlert> customAlerts;

    /**
     * Toggled by the animate button and passed to every new swarm overlay, so a rebuilt overlay
     * keeps the current play state.
     */
    protected boolean animating;
    protected MapView mapView;
    /**
     * Null until onMapReady runs and set back to null in releaseMap; many methods test it to
     * decide whether to act now or defer.
     */
    protected GoogleMap map;
    protected TextView timeStampView;
    protected WDTSwarmOverlay swarmOverlay;

    /**
     * Range 0.0 to 1.0, set from the seek bar as the inverse of its progress and applied to each
     * new swarm overlay.
     */
    protected float overlayOpacity;
    /**
     * Weather layer name passed to the swarm overlay, restored from the "iMapBaseLayer" preference
     * with the radar layer as fallback.
     */
    protected String baseLayer;

    private ProgressBar animationProgress;
    private RefreshTimer refreshTimer;
    private RefreshTimer opsTimer;
    /**
     * Target and zoom stored by moveCameraTo when no map exists yet; buildCameraPosition reads
     * them later.
     */
    private LatLng pendingCenter;
    private float pendingZoom;

    /**
     * Configured default region; a latitude or longitude of 0 counts as unset, and zoom falls back
     * to 11.
     */
    private double defaultLatitude;
    private double defaultLongitude;
    private float defaultZoom;

    /**
     * Read from config in loadSettings; it controls whether updateHeaderBar adds the
     * report-weather button.
     */
    private boolean socialReportsAllowed;
    private JournalistFeed journalistFeed;
    private SocialWeatherController socialReportsController;
    /**
     * Like the social controller, created once while its preference is on and dropped when it is
     * turned off.
     */
    private StormReportController stormReportsController;

    /**
     * Overlays are rebuilt every two TimingConstants units; ops shapes are reloaded every one.
     */
    private final long refreshDelay = 2 * TimingConstants.TIME_UNIT;
    private final long opsRefreshDelay = 1 * TimingConstants.TIME_UNIT;
    /**
     * Zoom that moveCameraTo applies when the map already exists.
     */
    private final float focusZoom = 3.0f;

    protected String baseProductId;
    /**
     * Swarm product id given to createOverlay; releaseMap persists it, and ops overlays load only
     * while it equals "wxopshazards".
     */
    protected String overlayType = "overlaynone";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Settings are loaded before the view exists, so socialReportsAllowed and the default
        // region are ready when onActivityCreated builds the header and camera.
        loadSettings();

        View view = inflater.inflate(getLayoutId(), container, false);
        timeStampView = (TextView) view.findViewById(R.id.timeStamp);
        animationProgress = (ProgressBar) view.findViewById(R.id.animationProgress);

        return view;
    }

    @Override
    public String getMediaType() {
        // Identifies this fragment's media type to the MediaFragment machinery.
        return "Map";
    }

    // abstract method

    protected abstract int getLayoutId();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The header must be rebuilt here and again in onHiddenChanged, because the activity's
        // header bar is shared and reset by each screen.
        updateHeaderBar();

        // At this point map is still null, so createMapOptions only computes the starting camera
        // without moving anything.
        GoogleMapOptions options = createMapOptions();
        // The MapView is built in code, so the computed options can be applied when it is created.
        mapView = new MapView(getActivity(), options);

        ((ViewGroup)getView()).addView(mapView, 0);

        // A MapView must receive onCreate and the later lifecycle calls forwarded in this class
        // before it can render.
        mapView.onCreate(savedInstanceState);

        animating = false;
        overlayOpacity = 0.5f;
        // Opacity and animation reset on every creation, but the weather layer is restored from
        // preferences.
        baseLayer = PrefsStore.getString("iMapBaseLayer", ResourceUtil.getString(R.string.radarBaseLayer));

        // Toggle buttons need getView(), which is only available once onCreateView has returned.
        setupToggleButtons();
        loadMap();
    }

    protected void updateHeaderBar() {
        // Only a WHTMainActivity has a header bar here; in other hosts, the method does nothing.
        final FragmentActivity activity = getActivity();

        if (activity instanceof WHTMainActivity) {
            WHTHeaderBar headerBar = ((WHTMainActivity)activity).getHeaderBar();
            if (headerBar != null) {
                // Clearing first keeps buttons added for other screens, or earlier calls, from
                // piling up.
                headerBar.reset();
                headerBar.setTitle(ResourceUtil.getString(R.string.mapsTitle));
                if (socialReportsAllowed) {
                    ImageView actionImage = new ImageView(activity);
                    actionImage.setAdjustViewBounds(true);
                    actionImage.setImageResource(R.drawable.interface_report_weather);
                    // The report button is 35dp square, converted to pixels so it scales across
                    // screen densities.
                    int size = (int) ConfigUtils.dpToPx(35);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                    params.rightMargin = 5;
                    actionImage.setLayoutParams(params);
                    headerBar.addButton(actionImage);

                    actionImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openSocialWeatherActivity();
                        }
                    });
                }
            }
        }
    }

    public void loadSettings() {
        if (mediaConfig != null) {
            // mediaConfig may be null before setConfig runs, in which case no field is touched.
            baseProductId = mediaConfig.getString("defaultBaseProductIdentifier");

            socialReportsAllowed = mediaConfig.getBoolean("allowSocialReports", false);

            FeatureParams defaultMapRegion = mediaConfig.getParams("defaultMapRegion");
            defaultLatitude = defaultMapRegion != null ? defaultMapRegion.getDouble("latitude") : 0.0;
            defaultLongitude = defaultMapRegion != null ? defaultMapRegion.getDouble("longitude") : 0.0;
            // A missing region or a zoomLevel of 0 falls back to zoom 11; for example a region
            // with zoomLevel 8 yields 8.
            defaultZoom = (defaultMapRegion != null && (defaultMapRegion.getFloat("zoomLevel") != 0)) ? defaultMapRegion.getFloat("zoomLevel") : 11;
            // Called for its side effect of building and caching the journalist feed.
            getJournalistFeed();
        }
    }

    /**
     * Builds the feed lazily from the "cellJournalistFeed" message nested in the media request and
     * caches it; it stays null while the request or that message is missing, so later calls try
     * again.
     */
    private JournalistFeed getJournalistFeed() {
        if (journalistFeed == null) {
            PushMessage mediaRequest = getMediaRequest();
            if (mediaRequest != null) {
                PushMessage feedParams = PushMessageUtils.getNestedMessage(mediaRequest, "cellJournalistFeed");
                if (feedParams != null) {
                    journalistFeed = (JournalistFeed) MediaProvider.createFeed(feedParams);
                }
            }
        }

        return journalistFeed;
    }

    @Override
    public void setConfig(FeatureParams config) {
        super.setConfig(config);
        // Repeats the region parsing of loadSettings so a new config takes effect even after the
        // view exists; unlike loadSettings, it expects config to be non-null.
        baseProductId = config.getString("defaultBaseProductIdentifier");
        FeatureParams defaultMapRegion = config.getParams("defaultMapRegion");
        defaultLatitude = (defaultMapRegion != null ? defaultMapRegion.getDouble("latitude") : 0.0);
        defaultLongitude = (defaultMapRegion != null ? defaultMapRegion.getDouble("longitude") : 0.0);
        defaultZoom = (defaultMapRegion != null && (defaultMapRegion.getFloat("zoomLevel") != 0)) ? defaultMapRegion.getFloat("zoomLevel") : 11;
    }

    public boolean hasJournalistFeed() {
        // True only when the media request carries a "cellJournalistFeed" message that produced a
        // feed.
        return getJournalistFeed() != null;
    }

    /**
     * Safe to call repeatedly, since each call just requests the map again from the existing
     * MapView.
     */
    private void loadMap() {
        if (mapView != null) {
            initializeMap();
        }
    }

    /**
     * Tears down map state when the fragment is hidden: the overlay is removed, listeners are
     * detached, and camera and product are persisted so buildCameraPosition and the next show can
     * restore them.
     */
    private void releaseMap() {
        if (mapView != null) {
            if (map != null) {
                clearSwarmOverlay();
                map.setOnCameraChangeListener(null);
                map.setOnMapLoadedCallback(null);

                if (animating) {
                    View view = getView();
                    if (view != null) {
                        WDTImageToggleButton animateButton = (WDTImageToggleButton) view.findViewById(R.id.animateButton);
                        // Resets the play button visually while animating, because the swarm
                        // overlay it drove has just been removed.
                        animateButton.setPressed(false);
                    }
                }

                // The camera is saved before map is cleared, because map is the only source of the
                // current position.
                CameraPosition camera = map.getCameraPosition();
                LatLng center = camera.target;
                saveCameraPosition(center.latitude, center.longitude, camera.zoom);
            }

            saveOverlayProduct(overlayType);

            // Setting map to null makes later timer ticks and callbacks skip map work until
            // loadMap runs again.
            map = null;
        }
    }

    /**
     * Must run with a non-null map; refreshOverlays ensures this, and it replaces swarmOverlay, so
     * the old one must already be removed.
     */
    protected void createSwarmOverlay() {
        // Create swarm overlay with current product id, on this map (a detail screen may have
        // attached its own since)
        WDTSwarmManager.getInstance().attachMapView(mapView, this);
        swarmOverlay = WDTSwarmManager.getInstance().createOverlay(overlayType, baseLayer);

        // Number of radar/satellite frames to retrieve
        final int defaultFrameCount = 6;
        swarmOverlay.setFrameCount(defaultFrameCount);

        // The new overlay inherits the current play state and opacity so a rebuild is not visible
        // as a settings change.
        swarmOverlay.setAnimating(animating);
        swarmOverlay.setOpacity(overlayOpacity);
    }

    private void initializeMap() {
        if (mapView != null) {
            // The map arrives asynchronously, so all setup that needs it lives in these callbacks
            // instead of onActivityCreated.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    map.setOnCameraChangeListener(AbstractMapFragment.this);

                    // Attach swarm overlay
                    WDTSwarmManager.getInstance().attachMapView(mapView, AbstractMapFragment.this);

                    MapsInitializer.initialize(getActivity());

                    // Restores the base map type saved by the base-map radio group, with the
                    // normal map as default.
                    int mapType = PrefsStore.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
                    map.setMapType(mapType);

                    // Camera placement and overlays wait until the map has loaded, so isMapVisible
                    // can read a real visible region.
                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            // The listener is set again here because releaseMap clears it and this
                            // callback can follow a re-show.
                            map.setOnCameraChangeListener(AbstractMapFragment.this);

                            // With map now set, this both computes and applies the starting
                            // camera.
                            buildCameraPosition(map);
                            addLocationMarkers(map);

                            // Add padding for view overlays
                            int padding = getMapPadding();
                            // Only bottom padding is applied, sized by subclasses through
                            // getMapPadding.
                            map.setPadding(0, 0, 0, padding);

                            // A zero-sized map skips the first overlay build; the refresh timers
                            // or a camera change build it later.
                            if (isMapVisible()) {
                                refreshOverlays();
                                updateOpsOverlays();
                            }
                        }
                    });
                }
            });
        }
    }

    protected GoogleMapOptions createMapOptions() {
        GoogleMapOptions options = new GoogleMapOptions();
        // Called while map is null, so buildCameraPosition only returns the position here.
        options.camera(buildCameraPosition(map));
        options.tiltGesturesEnabled(false);
        options.zoomControlsEnabled(false);
        options.rotateGesturesEnabled(false);

        options.mapToolbarEnabled(false);

        return options;
    }

    /**
     * Chooses the starting camera in order: saved position, then configured defaults, then a
     * pending center or DEFAULT_CENTER, and applies it when a map is given.
     */
    protected CameraPosition buildCameraPosition(GoogleMap map) {
        double latitude;
        double longitude;
        float zoom;

        double mapCenterLatitude = getSavedCenterLatitude();
        double mapCenterLongitude = getSavedCenterLongitude();
        float mapZoom = getSavedZoom();

        // Saved state counts only when there is no pending center and both saved coordinates are
        // nonzero; for example a saved latitude of 0 disables it entirely.
        boolean usingSavedState = (pendingCenter == null) && (mapCenterLatitude != 0 && mapCenterLongitude != 0);
        // Defaults are used whenever saved state is not, so a configured region also takes
        // precedence over a pending center.
        boolean usingDefaults = defaultLatitude != 0 && defaultLongitude != 0;
        latitude = (pendingCenter != null) ? pendingCenter.latitude : DEFAULT_CENTER.latitude;
        longitude = (pendingCenter != null) ? pendingCenter.longitude : DEFAULT_CENTER.longitude;
        // Without a pending center, zoom starts from the unsuffixed "mapZoomv2" preference, not
        // the appendTitle key that getSavedZoom reads.
        zoom = (pendingCenter != null) ? pendingZoom : PrefsStore.getFloat("mapZoomv2");

        // Setup starting location... we try to restore the location from the last launch.
        if (usingSavedState) {
            latitude = mapCenterLatitude;
            longitude = mapCenterLongitude;
            zoom = mapZoom;
        }
        else if (usingDefaults) {
            latitude = defaultLatitude;
            longitude = defaultLongitude;
            zoom = defaultZoom;
        }

        LatLng initialLocation = new LatLng(latitude, longitude);

        CameraPosition initialPosition = new CameraPosition.Builder().target(initialLocation).zoom(zoom).build();
        // Null during createMapOptions, so the position is only returned there; from onMapLoaded
        // it is applied immediately.
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(initialPosition));
        }

        return initialPosition;
    }
    /**
     * Adds one titled marker per saved location; these markers are not tracked, so
     * clearOpsOverlays leaves them in place.
     */
    protected void addLocationMarkers(GoogleMap map) {
        if (map != null) {
            List<WDTLocation> locations = WDTLocationManager.getInstance().getLocations();
            if (locations!= null && locations.size() > 0) {
                for (WDTLocation location : locations) {
                    LatLng locationCoord = location.getLatLng();
                    String locationName = location.getName();

                    map.addMarker(new MarkerOptions().position(locationCoord).title(locationName));
                }
            }
        }
    }

    /**
     * Syncs the three optional layers with their preferences: each controller is created once
     * while its preference is on, and disabled and dropped when it is off. Because the last line
     * dereferences map, map must be non-null.
     */
    private void updateOverlayControllers() {
        // Social reports
        final boolean showSocialReports = PrefsStore.getBoolean("showSocialWeatherReports");
        if (showSocialReports) {
            JournalistFeed feed = getJournalistFeed();
            // Social reports also need a journalist feed; without one, no controller is built even
            // while the preference is on.
            if (feed != null && socialReportsController == null) {
                socialReportsController = new SocialWeatherController(getActivity(), this);
                socialReportsController.setMap(map);
                socialReportsController.setFeed(feed);
                socialReportsController.setEnabled(showSocialReports);
            }
        }
        else {
            if (socialReportsController != null) {
                socialReportsController.setEnabled(showSocialReports);
            }

            // Disabling before dropping lets the controller clean up anything it shows.
            socialReportsController = null;
        }

        // Storm reports
        final boolean showStormReports = PrefsStore.getBoolean("showStormReports");
        if (showStormReports) {
            if (stormReportsController == null) {
                stormReportsController = new StormReportController(getActivity());
                stormReportsController.setMap(map);
                stormReportsController.setEnabled(showStormReports);
            }
        }
        else {
            if (stormReportsController != null) {
                stormReportsController.setEnabled(showStormReports);
            }

            stormReportsController = null;
        }


        // Lightning
        final boolean showLightning = PrefsStore.getBoolean("showLightning");
        final boolean isLightningEnabled = AppConfig2.getInstance().isLightningEnabled();
        // Lightning needs both the user preference and the app-wide switch; if either is off, the
        // controller is disabled and dropped.
        if (showLightning && isLightningEnabled) {
            if (lightningController == null) {
                final int maxZoom = AppSettings.getMaxZoom();
                lightningController = new WDTLightningController(getActivity());
                lightningController.setMaxZoom(maxZoom);
            }
            // A new clusterer is bound on every call so lightning follows the swarm overlay that
            // refreshOverlays has just recreated.
            WHTLightningStrikeClusterer clusterer = new WHTLightningStrikeClusterer(getActivity());
            lightningController.setClusterer(clusterer, swarmOverlay);
            lightningController.setEnabled(showLightning);
        }
        else {
            if (lightningController != null) {
                lightningController.setEnabled(showLightning);
            }

            lightningController = null;
        }

        // Set as click handler of all-inclusive controllers
        map.setOnInfoWindowClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the MapView's state is saved, so pending center and other fields are not restored
        // by this path.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Timers tick only while resumed; onPause pauses them again before the MapView pauses.
        startRefreshTimers();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRefreshTimers();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding persists camera and product and drops the map; showing rebuilds the header and
        // requests the map again.
        if (hidden) {
            releaseMap();
        }
        else {
            updateHeaderBar();
            loadMap();
        }
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        // Lightning is the only controller here that is told about low memory.
        if (lightningController != null) {
            lightningController.onLowMemory();
        }
    }

    /**
     * Subclasses override this to reserve space at the bottom of the map for views drawn over it.
     */
    protected int getMapPadding() {
        return 0;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (marker == null) {
            return;
        }
        String logMessage = "";
        if (opsAnnotations != null && opsAnnotations.get(marker) != null) {
            logMessage = "Ops Annotation " + marker.toString();
            logMessage += " " + opsAnnotations.get(marker).toString();
            OverlayInfo info = opsAnnotations.get(marker);
            if (info == null) {
                return;
            }
            WDTCustomAlert alert = null;
            DebugLog.log("customEvent: " + info.getAlertId());
            // The loop does not stop at a match, so if several alerts share the id, the last one
            // is opened.
            for (WDTCustomAlert customAlert : customAlerts) {
                DebugLog.log("customEvent: " + info.getType() + " " + info.getAlertId());
                if (customAlert.getIdentifier() != null && customAlert.getIdentifier().equals(info.getAlertId())) {
                    alert = customAlert;
                }
            }
            if (alert != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("alert", alert);
                // The base context is not an activity, which is why FLAG_ACTIVITY_NEW_TASK is
                // passed.
                ActivityLauncher.launch(getActivity().getBaseContext(), WHTCustomAlertDetailActivity.class, bundle, Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        else if (stormReportsController != null && stormReportsController.getInfo(marker) != null) {
            logMessage = "storm report " + marker.toString();
            stormReportsController.onInfoWindowClick(marker);
        }
        else if (socialReportsController != null) {
            socialReportsController.onInfoWindowClick(marker);
        }
        // logMessage only feeds this log line.
        DebugLog.log("Map: " + logMessage);
    }

    /**
     * Needs getView() to be non-null, so it may only run after onCreateView, as it does from
     * onActivityCreated.
     */
    protected void setupToggleButtons() {
        View parentView = getView();

        final FragmentActivity activity = getActivity();

        // Map animation "Play" button
        WDTImageToggleButton animateButton = (WDTImageToggleButton) parentView.findViewById(R.id.animateButton);
        if (animateButton != null) {
            // This fragment handles the play button itself, in onCheckedChanged for
            // WDTImageToggleButton.
            animateButton.setOnCheckedChangeListener(this);
            animateButton.setColorFilter(getResources().getColor(R.color.maptoolbarbutton_color));
        }

        // Map info button
        final WDTImageToggleButton infoButton = (WDTImageToggleButton) parentView.findViewById(R.id.infoButton);
        if (infoButton != null) {
            // The info button behaves as a momentary button: each press opens the overlay settings
            // dialog and then unchecks itself.
            infoButton.setOnCheckedChangeListener(new WDTImageToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(WDTImageToggleButton button, boolean checkedState) {
                    FragmentManager fm = activity.getSupportFragmentManager();
                    OverlaySettingsDialog dialog = OverlaySettingsDialog.newInstance();
                    // Making this fragment the dialog's target lets the dialog call back into its
                    // listeners.
                    dialog.setTargetFragment(AbstractMapFragment.this, 0);
                    dialog.show(fm, "mapSettingsDialog");

                    infoButton.setPressed(false);
                    infoButton.setChecked(false);
                }
            });

            infoButton.setColorFilter(getResources().getColor(R.color.maptoolbarbutton_color));
        }
    }

    /**
     * Timers are created on the first resume and resumed afterwards, so each keeps one instance
     * for the fragment's lifetime.
     */
    private void startRefreshTimers() {
        if (refreshTimer == null) {
            refreshTimer = new RefreshTimer(refreshRunnable, refreshDelay);
        }
        else {
            refreshTimer.resume();
        }

        if (opsTimer == null) {
            opsTimer = new RefreshTimer(opsUpdateRunnable, opsRefreshDelay);
        }
        else {
            opsTimer.resume();
        }
    }

    private void stopRefreshTimers() {
        if (refreshTimer != null) {
            refreshTimer.pause();
        }

        if (opsTimer != null) {
            opsTimer.pause();
        }
    }

    public float getOverlayOpacity() {
        return overlayOpacity;
    }

    public String getBaseLayer() {
        return baseLayer;
    }

    public int getMapType() {
        // Falls back to the normal map type while no map is attached.
        return map != null ? map.getMapType() : GoogleMap.MAP_TYPE_NORMAL;
    }

    /**
     * With a live map, the camera jumps at once; otherwise the target and zoom are kept for
     * buildCameraPosition when the map arrives. A null location is ignored.
     */
    public void moveCameraTo(WDTLocation location, float zoom) {
        if (location != null) {
            LatLng coord = location.getLatLng();
            if (map != null) {
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(coord, focusZoom);
                map.moveCamera(update);
            }
            else {
                pendingCenter = coord;
                pendingZoom = zoom;
            }
        }
    }

    /**
     * The old overlay is always removed, but a new one and the controllers are built only while a
     * map exists.
     */
    protected void refreshOverlays() {
        clearSwarmOverlay();
        if (map != null) {
            createSwarmOverlay();
            updateOverlayControllers();
        }
    }

    /**
     * Removes the overlay from the map and nulls the field; onCameraChange uses the null to
     * trigger a rebuild.
     */
    private void clearSwarmOverlay() {
        if (swarmOverlay != null) {
            swarmOverlay.remove();
            swarmOverlay = null;
        }
    }

    private void refreshWeatherDate() {
        JournalistFeed feed = getJournalistFeed();
        if (feed != null) {
            WDTDate weatherDate = feed.getDate();
            boolean needsReset = weatherDate == null;
            // A null date short-circuits here before intervalFromNow is called; otherwise a
            // refresh is forced when the interval is below -100 WDTDate time units.
            needsReset = needsReset || weatherDate.intervalFromNow().getValue() < -100 * WDTDate.TIME_UNIT;
            if (needsReset) {
                feed.requestRefresh(true);
            }
        }
    }

    /**
     * Removes ops shapes from the map and empties their lists and click map, keeping the
     * collections for reuse.
     */
    protected void clearOpsOverlays() {
        if (markers != null) {
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }
        if (polygons != null) {
            for (Polygon poly : polygons) {
                poly.remove();
            }
            polygons.clear();
        }

        if (opsAnnotations != null) {
            opsAnnotations.clear();
        }
    }

    protected void updateOpsOverlays() {
        // Ops shapes load only for the "wxopshazards" overlay and only when the app config enables
        // them.
        if ("wxopshazards".equals(overlayType) && AppConfig2.getInstance().isOpsOverlayEnabled()) {
            DebugLog.log("Map: Update Ops Overlays");
            // A weak reference keeps the pending load from holding the map; if it has been
            // released, the results are dropped.
            final WeakReference<GoogleMap> mapRef = new WeakReference<GoogleMap>((map));

            OverlayLoader.load(AlertRepository.getInstance(), new OverlayLoader.Callback() {
                @Override
                public void onOverlaysLoaded(HashMap<PolygonOptions, OverlayInfo> polygonsMap, HashMap<MarkerOptions, OverlayInfo> markersMap, ArrayList<OverlayInfo> overlays, ArrayList<WDTCustomAlert> customAlertsNew) {
                    GoogleMap googleMap = mapRef.get();
                    if (googleMap != null) {
                        // Old shapes are cleared only once new ones have arrived, so the map never
                        // sits empty while loading.
                        clearOpsOverlays();

                        if (polygons == null) {
                            polygons = new ArrayList<Polygon>();
                        }
                        if (markers == null) {
                            markers = new ArrayList<Marker>();
                        }

                        for (PolygonOptions options : polygonsMap.keySet()) {
                            Polygon opsPolygon = googleMap.addPolygon(options);
                            polygons.add(opsPolygon);
                        }

                        if (opsAnnotations == null) {
                            opsAnnotations = new HashMap<Marker, OverlayInfo>();
                        }

                        for (MarkerOptions markerOptions : markersMap.keySet()) {
                            Marker opsMarker = googleMap.addMarker(markerOptions);
                            markers.add(opsMarker);
                            // Each marker's OverlayInfo is stored under the Marker the map
                            // returned, the key onInfoWindowClick looks up.
                            opsAnnotations.put(opsMarker, markersMap.get(markerOptions));
                        }

                        customAlerts = customAlertsNew;
                    }
                }
            });
        }
    }

    /**
     * True only when the visible region has positive height and width; for example northeast (40,
     * -90) and southwest (39, -91) give 1 and 1, so true, while a zero-sized view has equal
     * corners and gives false.
     */
    private boolean isMapVisible() {
        boolean result = false;
        if (map != null) {
            Projection projection = map.getProjection();
            VisibleRegion region = projection.getVisibleRegion();

            //Measure distance between top bound and bottom-left bound to ensure map size > 0
            LatLng topCoord = region.latLngBounds.northeast;
            LatLng bottomCoord = region.latLngBounds.southwest;
            result = topCoord.latitude - bottomCoord.latitude > 0 && topCoord.longitude - bottomCoord.longitude > 0;
        }

        return result;
    }

    // Runnables
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshOverlays();
        }
    };

    private Runnable checkDateRunnable = new Runnable() {
        @Override
        public void run() {
            refreshWeatherDate();
        }
    };

    /**
     * Run by opsTimer every opsRefreshDelay to reload ops shapes.
     */
    private Runnable opsUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateOpsOverlays();
        }
    };

    // DialogInterface.OnDismissListener

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Base-map choice: standard maps to the normal type, satellite to hybrid, and any other id
        // keeps normal with empty tracking text.
        if (group.getId() == R.id.segmentBaseMap) {
            String baseMapText = "";
            int baseMapType = GoogleMap.MAP_TYPE_NORMAL;

            switch (checkedId) {
                case R.id.standard:
                    baseMapText = "standard";
                    break;
                case R.id.satellite:
                    baseMapType = GoogleMap.MAP_TYPE_HYBRID;
                    baseMapText = "hybrid";
                    break;
                default:
                    break;
            }

            map.setMapType(baseMapType);

            // Stored under "mapType", which onMapReady reads when the map is next created.
            PrefsStore.putInt(baseMapType, "mapType");
            PrefsStore.save();

            PushMessage event = new PushMessage();
            event.put("wdtBaseMap", baseMapText);
            trackEventWithData("baseMapChanged", event);
        }
        else if (group.getId() == R.id.segmentWeatherLayer) {
            // Either legend may be absent from a subclass layout, hence the null checks.
            View radarLegend = getView().findViewById(R.id.radarLegend);
            View satelliteLegend = getView().findViewById(R.id.satelliteLegend);

            // An unrecognised id leaves baseLayer unchanged, but it is still saved, tracked and
            // refreshed.
            switch (checkedId) {
                case R.id.radar:
                    baseLayer = getString(R.string.radarBaseLayer);
                    if(radarLegend !=null)
                        radarLegend.setVisibility(View.VISIBLE);
                    if(satelliteLegend !=null)
                        satelliteLegend.setVisibility(View.GONE);
                    break;
                case R.id.clouds:
                    baseLayer = getString(R.string.cloudsBaseLayer);
                    if(radarLegend !=null)
                        radarLegend.setVisibility(View.GONE);
                    if(satelliteLegend !=null)
                        satelliteLegend.setVisibility(View.VISIBLE);
                    break;
            }

            // Stored under "iMapBaseLayer", which onActivityCreated reads back.
            PrefsStore.putString(baseLayer, "iMapBaseLayer");
            PrefsStore.save();

            PushMessage event = new PushMessage();
            event.put("$weatherLayer", baseLayer);
            trackEventWithData("weatherLayerChanged", event);

            // The overlay is rebuilt because baseLayer is only read when the overlay is created.
            refreshOverlays();
        }
    }

    // CompoundButton.OnCheckedChangeListener

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each checkbox persists its preference first, because updateOverlayControllers reads the
        // value back from PrefsStore.
        switch (buttonView.getId()) {
            case R.id.checkboxSocialWeatherReports:
                PrefsStore.putBoolean(isChecked, "showSocialWeatherReports");
                PrefsStore.save();

                updateOverlayControllers();
                break;
            case R.id.checkboxStormReports:
                PrefsStore.putBoolean(isChecked, "showStormReports");
                PrefsStore.save();

                updateOverlayControllers();
                break;
            case R.id.checkboxLightning:
                PrefsStore.putBoolean(isChecked, "showLightning");
                PrefsStore.save();

                updateOverlayControllers();
                break;
        }
    }

    @Override
    public void onCheckedChanged(WDTImageToggleButton button, boolean checkedState) {
        // animateButton.CheckedChanged
        if (button.getId() == R.id.animateButton) {
            // The state is flipped rather than copied from checkedState, so animating must stay in
            // step with the button.
            animating = !animating;

            if (!animating) {
                // Stopping hides the progress bar, since no more frame loading is reported for it.
                if(animationProgress !=null)
                    animationProgress.setVisibility(View.INVISIBLE);
            }

            if (swarmOverlay != null) {
                final int animationFrameCount = 6;
                swarmOverlay.setFrameCount(animationFrameCount);
                swarmOverlay.setAnimating(animating);
            }
        }
    }

    // SeekBar.OnSeekBarChangeListener

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Inverts the seek bar so more progress means less opacity: 0 gives 1.0, 25 gives 0.75,
        // 100 gives 0.0; the float divisor keeps the division from truncating to whole numbers.
        overlayOpacity = 1.0f - progress / 100.f;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Opacity reaches the overlay only when the drag ends, which also sends one tracking event
        // per drag.
        if (swarmOverlay != null) {
            swarmOverlay.setOpacity(overlayOpacity);
        }

        PushMessage event = new PushMessage();
        event.put("$weatherOpacity", Float.toString(overlayOpacity));
        trackEventWithData("weatherOpacityChanged", event);
    }

    // GoogleMap.OnCameraChangeListener

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Each live layer follows the camera so it can reload data for the new view.
        if (socialReportsController != null) {
            socialReportsController.onCameraChange(cameraPosition);
        }

        if (stormReportsController != null) {
            stormReportsController.onCameraChange(cameraPosition);
        }

        if (lightningController != null) {
            lightningController.onCameraChanged(cameraPosition);
        }

        if (swarmOverlay != null) {
            swarmOverlay.onCameraChanged(cameraPosition);
        }
        else {
            // With no overlay, for example after onOverlayError, the next camera move rebuilds it.
            refreshOverlays();
        }
    }

    // WDTSwarmOverlayListener

    @Override
    public void onLoadingProgress(int progress, int max) {
        // Progress 0 shows the bar and sets its range, and reaching max hides it; for example with
        // max 6, 0 shows the bar and 6 hides it.
        if (animationProgress != null && swarmOverlay != null) {
            if (progress == 0) {
                animationProgress.setVisibility(View.VISIBLE);
                animationProgress.setMax(max);
            }

            animationProgress.setProgress(progress);

            if (progress == max) {
                animationProgress.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onFrameTimeChanged(Calendar calendar) {
        // Frame times are written only while the timestamp view is visible.
        if (timeStampView != null && timeStampView.getVisibility() == View.VISIBLE) {
            final String SHORT_TIME_FORMAT = "%l:%M %p";
            String dateString = TimingConstants.format(calendar, SHORT_TIME_FORMAT);
            timeStampView.setText(dateString);
        }
    }

    @Override
    public void onOverlayError(String message) {
        // Dropping the broken overlay leaves swarmOverlay null, so the next camera change
        // recreates it.
        clearSwarmOverlay();
    }

    /**
     * The first item's type decides the viewer: a video shows only that item's URL, while anything
     * else opens the whole list at index 0. An empty or null list does nothing.
     */
    public void showMedia(List<MediaItem> media) {
        if (media == null || media.size() == 0) {
            return;
        }

        final MediaItem firstItem = media.get(0);
        final FragmentActivity activity = getActivity();

        final boolean showVideo = (firstItem.getType() == MediaDetails.MediaType.VIDEO);
        if (showVideo) {
            VideoViewerFragment frag = new VideoViewerFragment();
            frag.setVideoUrl(firstItem.getUrl());

            android.support.v4.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left, R.anim.transition_to_right, R.anim.transition_from_left);
            // The viewer is added over the map in fullScreenLayout and put on the back stack, so
            // Back removes it.
            transaction.add(R.id.fullScreenLayout, frag).addToBackStack("test").commit();
        }
        else {
            WHTMediaViewerFragment frag = new WHTMediaViewerFragment();
            frag.setMediaItems(media);
            frag.setCurrentIndex(0);

            android.support.v4.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left, R.anim.transition_to_right, R.anim.transition_from_left);
            transaction.add(R.id.fullScreenLayout, frag).addToBackStack("test").commit();
        }
    }

    // Settings

    private void openSocialWeatherActivity() {
        final FragmentActivity activity = getActivity();

        // The whole media request is passed as a string under "mediaConfig"; getMediaRequest must
        // be non-null here.
        String config = getMediaRequest().toString();
        Bundle bundle = new Bundle();
        bundle.putString("mediaConfig", config);
        ActivityLauncher.launch(activity, WHTSocialWeatherActivity.class, bundle, 0);
    }

    /**
     * Reads the overlay product saved by releaseMap, falling back to the default overlay resource
     * when nothing is stored.
     */
    protected String getOverlayProduct() {
        String productID = PrefsStore.getString(appendTitle("mapSevereOvlyProduct"));
        if (productID == null) {
            productID = ResourceUtil.getString(R.string.defaultWeatherOverlay);
        }

        return productID;
    }

    protected void saveOverlayProduct(String productID) {
        PrefsStore.putString(productID, appendTitle("mapSevereOvlyProduct"));
        PrefsStore.save();
    }

    /**
     * These keys pass through appendTitle, and saveCameraPosition writes the same three keys, so
     * reads and writes stay paired.
     */
    protected double getSavedCenterLatitude() {
        String key = appendTitle("mapCenterLatv2");
        return PrefsStore.getDouble(key);
    }

    protected double getSavedCenterLongitude() {
        String key = appendTitle("mapCenterLonv2");
        return PrefsStore.getDouble(key);
    }

    protected float getSavedZoom() {
        String key = appendTitle("mapZoomv2");
        return PrefsStore.getFloat(key);
    }

    /**
     * Writes all three values and then saves once, so a restore never sees a partly updated
     * camera.
     */
    protected void saveCameraPosition(double latitude, double longitude, float zoomLevel) {
        String latKey = appendTitle("mapCenterLatv2");
        String lonKey = appendTitle("mapCenterLonv2");
        String zoomKey = appendTitle("mapZoomv2");
        PrefsStore.putDouble(latitude, latKey);
        PrefsStore.putDouble(longitude, lonKey);
        PrefsStore.putFloat(zoomLevel, zoomKey);
        PrefsStore.save();
    }
}
