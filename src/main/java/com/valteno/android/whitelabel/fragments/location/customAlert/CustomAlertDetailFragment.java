/*
 * Detail screen for a single custom alert. onActivityCreated wires the share, store and audio
 * buttons, and starts loading the map. When the map is ready, it sets the camera and then adds the
 * location marker, the radar overlay and the ops overlays, in that order. The radar overlay is
 * removed in onPause and created again in onResume. A PlaybackReceiver is registered only between
 * onResume and onPause; it moves the audio toggle between playing and stopped from local playback
 * broadcasts. The MapView gets its own onCreate, onResume, onPause, onLowMemory, onDestroy and
 * save-state calls from the matching fragment callbacks.
 */
package com.valteno.android.whitelabel.fragments.location.customAlert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.audio.AudioPlayer;
import com.valteno.android.common.audio.WDTAudioPlaybackService;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.common.gui.WDTImageToggleButton;
import com.valteno.android.common.gui.WDTTriStateToggleButton;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.googlemapslib.WDTSwarmManager;
import com.valteno.android.googlemapslib.WDTSwarmOverlay;
import com.valteno.android.whitelabel.store.WDTStorePreviewView;
import com.valteno.android.whitelabel.store.WHTStoreFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.AppConfig2;
import unnamed.AlertRepository;
import unnamed.ColorUtils;
import unnamed.DebugLog;
import unnamed.ImageUtils;
import unnamed.MapUtils;
import unnamed.OverlayInfo;
import unnamed.OverlayLoader;
import unnamed.ResourceUtil;
import unnamed.StringUtil;

/**
 * Alert detail screen. It shows a map centred on the alert with a location marker, a radar overlay
 * keyed by the alert type code, and ops overlay polygons and markers. It also has the alert text,
 * an audio toggle, and share and store buttons. The alert and location are set only through
 * newInstance, and kept in the saved state when the fragment is recreated.
 */
public class CustomAlertDetailFragment extends Fragment {

    /**
     * Only web URLs in the body text become links. This includes the audio URL that
     * updateAlertText appends.
     */
    private static final int LINKIFY_FLAG = Linkify.WEB_URLS;

    // Google Map
    protected MapView mapView;
    /**
     * Null until onMapReady runs. addRadarOverlay and shareMapSnapshot check it before using the
     * map.
     */
    protected GoogleMap googleMap;

    // Extras
    protected WDTCustomAlert alert;
    protected WDTLocation location;

    // Alert Overlays
    private List<Polygon> polygons;
    private List<Marker> markers;
    /**
     * Each ops marker maps to its OverlayInfo. This map is filled and cleared together with
     * markers.
     */
    private HashMap<Marker, OverlayInfo> markerAlerts;

    // Views
    private TextView alertTitleView;
    private TextView alertExpiryView;
    private TextView alertBodyView;

    // Audio
    private PlaybackReceiver playbackReceiver;
    private WDTTriStateToggleButton audioToggle;
    /**
     * Key of the last playback started from this screen. Unchecking the toggle stops this key.
     */
    private String audioKey;

    // Misc
    private String contentDescription = "";

    //WDTSwarm Overlay
    protected WDTSwarmOverlay swarmOverlay;

    /**
     * The alert and location go only into fields. onSaveInstanceState and onCreate carry them
     * across a recreation.
     */
    public static CustomAlertDetailFragment newInstance(WDTCustomAlert alert, WDTLocation location) {
        CustomAlertDetailFragment fragment = new CustomAlertDetailFragment();
        fragment.setAlertAndLocation(alert, location);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment recreated by the system takes back the alert and location it saved.
        if (savedInstanceState != null) {
            // Without this restore, alert would be null after a recreation. addRadarOverlay and
            // updateAlertText dereference it.
            setAlertAndLocation(savedInstanceState.getParcelable("alert"), savedInstanceState.getParcelable("location"));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_locationalert_detail, container, false);

        // Setup alert text views
        alertTitleView = (TextView) view.findViewById(android.support.design.R.id.alertTitle);
        alertExpiryView = (TextView) view.findViewById(R.id.alertExpiry);
        alertBodyView = (TextView) view.findViewById(R.id.alertBody);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The order matters. The views must exist before the buttons are wired, mapView.onCreate
        // must receive the saved bundle, and the receiver must exist before onResume calls
        // register.
        setupShareButton();
        setupStoreButton();

        setupAudioToggle();
        setupMap(savedInstanceState);

        playbackReceiver = new PlaybackReceiver();

        // If the map is not ready yet, this only clears an older overlay. onMapReady calls
        // addRadarOverlay again once googleMap is set.
        addRadarOverlay();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("alert", alert);
        outState.putParcelable("location", location);

        // The MapView writes its state into the same bundle. setupMap passes that bundle back to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    protected void setAlertAndLocation(WDTCustomAlert alert, WDTLocation location) {
        this.alert = alert;
        this.location = location;
    }

    /**
     * On a premium configuration the store preview is hidden and its buy listener removed.
     * Otherwise the preview is shown, and the buy button opens the store over this fragment.
     */
    private void setupStoreButton() {
        WDTStorePreviewView buyItem = (WDTStorePreviewView) getView().findViewById(R.id.storePreview);

        AppConfig2 config = AppConfig2.getInstance();
        if (config.isPremium()) {
            buyItem.setBuyButtonOnClickListener(null);
            buyItem.setVisibility(View.GONE);

        } else {
            buyItem.setVisibility(View.VISIBLE);
            buyItem.setBuyButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    openStore();

                }
            });
        }
    }

    /**
     * mapView.onCreate must run before getMapAsync, as MapView requires its lifecycle to be
     * forwarded before the map is used.
     */
    private void setupMap(Bundle savedInstanceState) {
        mapView = (MapView) getView().findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        WDTSwarmManager.getInstance().attachMapView(mapView, null);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // The field is set first because every helper called below reads googleMap rather
                // than the parameter.
                googleMap = map;

                // Init map elements
                MapsInitializer
                        .initialize(getActivity());

                moveCameraToAlert();
                addLocationMarker();
                addRadarOverlay();
                loadOverlays();

                UiSettings settings = googleMap.getUiSettings();
                settings.setRotateGesturesEnabled(false);
                settings.setMapToolbarEnabled(false);
            }
        });
    }

    /**
     * The camera starts on the location, or on a fixed fallback coordinate when there is none, at
     * zoom 8. If the alert has valid bounds, the target becomes their centre. The first camera
     * change, caused by moveCamera below, then fits the bounds with 10 pixels of padding. A bounds
     * update needs a laid-out map, and waiting for that change defers it until the map has applied
     * a camera.
     */
    private void moveCameraToAlert() {
        LatLng cameraTarget = location != null ? location.getLatLng() : new LatLng(35.0, -98.6);

        if (alert != null) {
            final LatLngBounds bounds = alert.getBounds();

            if (MapUtils.isValid(bounds)) {

                cameraTarget = bounds.getCenter();
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cp) {

                        // Fit the alert bounds once, after the initial camera move
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
                        // Removing the listener keeps later user pans from snapping back to the
                        // alert bounds.
                        googleMap.setOnCameraChangeListener(null);
                    }
                });
            }
        }

        CameraPosition camera = new CameraPosition.Builder()
                .target(cameraTarget)
                .zoom(8.0f)
                .build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
    }

    private void addLocationMarker() {
        if (location != null) {
            //Center marker at location
            LatLng markerPosition = location.getLatLng();
            String title = location.getName();

            MarkerOptions markerOpt = new MarkerOptions()
                    .position(markerPosition)
                    .title(title);

            //Add marker to map
            googleMap.addMarker(markerOpt);
        }
    }

    /**
     * alert must be non-null here. When its type code is null, nothing happens and any existing
     * overlay stays. Otherwise the old overlay is removed before a new one is made, so
     * onActivityCreated, onMapReady and onResume together leave at most one radar overlay.
     */
    protected void addRadarOverlay() {
        if (alert.getTypeCode() != null) {
            final String swarmToken = alert.getTypeCode();

            clearRadarOverlay();

            if (googleMap != null) {
                final String baseLayer = ResourceUtil.getString(R.string.radarBaseLayer);
                swarmOverlay = WDTSwarmManager.getInstance().createOverlay(swarmToken, baseLayer);
            }
        }
    }

    /**
     * Removes the overlay and nulls the field, so a second call does nothing.
     */
    protected void clearRadarOverlay() {
        if (swarmOverlay != null) {
            swarmOverlay.remove();
            swarmOverlay = null;
        }
    }

    /**
     * Waits for the map to finish loading, then takes a map snapshot and draws it over a capture
     * of the whole fragment view, at the MapView's left and top. The share subject falls back to
     * "Alert" unless the alert has both an expiration date and an event name. With both, it reads
     * "<event> for <location name> until <expiry>", or "<event> until <expiry>" when location is
     * null.
     */
    private void shareMapSnapshot() {
        if (googleMap != null) {
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap snapshot) {

                            Bitmap fullImage = ImageUtils.captureView(getView());

                            // Draw map over screenshot
                            Canvas canvas = new Canvas(fullImage);
                            canvas.drawBitmap(snapshot, mapView.getLeft(), mapView.getTop(), new Paint());

                            // Default text
                            String shareSubject = "Alert";

                            if (alert.getExpirationDate() != null && alert.getEventName() != null) {
                                final String formatPattern = "M/d/yyyy h:mm a z";
                                com.valteno.android.common.dates.DateFormatter formatter =
                                        new com.valteno.android.common.dates.DateFormatter(formatPattern);
                                String expiration = formatter.format(alert.getExpirationDate());
                                shareSubject = location != null ?
                                        String.format("%s for %s until %s", alert.getEventName(), location.getName(), expiration) :
                                        String.format("%s until %s", alert.getEventName(), expiration);

                            }

                            final String chooserText = String.format("%s screenshot", WDTBaseApplication.getInstance().getAppName());

                            // Share file
                            ImageUtils.shareImage(getActivity(),
                                    fullImage,
                                    chooserText,
                                    shareSubject);
                            // The snapshot has already been drawn into fullImage, so only
                            // fullImage is handed to the share call.
                            snapshot.recycle();
                        }
                    });
                }
            });
        }
    }

    /**
     * The store fragment is added into the activity's fullScreenLayout and this fragment is
     * hidden. Both steps go on the back stack, so Back removes the store and shows this screen
     * again. The four animations are, in order, enter, exit, pop enter and pop exit.
     */
    private void openStore() {
        WHTStoreFragment storeFragment = new WHTStoreFragment();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(
                R.anim.transition_from_right,
                R.anim.transition_to_left,
                R.anim.transition_to_right,
                R.anim.transition_from_left
        );

        transaction.add(R.id.fullScreenLayout, storeFragment);
        transaction.hide(this);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void setupShareButton() {
        getView().findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareMapSnapshot();
            }
        });
    }

    /**
     * When the configuration turns alert audio off, the toggle is removed from the layout.
     * Otherwise every check change goes to onAudioToggled.
     */
    private void setupAudioToggle() {
        final boolean audioEnabled = AppConfig2.getInstance().isAlertAudioEnabled();
        audioToggle = (WDTTriStateToggleButton) getView().findViewById(R.id.playAlertAudio);

        audioToggle.setVisibility(audioEnabled ? View.VISIBLE : View.GONE);
        if (audioEnabled) {
            audioToggle.setOnCheckedChangeListener(new WDTImageToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(WDTImageToggleButton wdtButtonView, boolean isChecked) {
                    onAudioToggled(wdtButtonView, isChecked);
                }
            });
        } else {
            audioToggle.setOnClickListener(null);
        }
    }

    /**
     * Does nothing while alert is null. A check with a non-empty audio URL plays it under the key
     * "<type code>_<name>"; for example, type code "A" and name "B" give "A_B". An uncheck stops
     * the last key started here.
     */
    private void onAudioToggled(WDTImageToggleButton wdtButtonView, boolean isChecked) {
        if (alert != null) {
            if (isChecked) {
                String audioUrl = alert.getAudioUrl();
                if (StringUtil.isNotEmpty(audioUrl)) {
                    audioKey = String.format("%s_%s", alert.getTypeCode(), alert.getName());
                    AudioPlayer.getInstance().play(audioUrl, audioKey, new AudioPlayer.PlaybackListener() {
                        @Override
                        public void onPlaybackFinished(String s) {
                            // The finish listener only clears the pressed state. The playing and
                            // stopped states come from PlaybackReceiver.
                            audioToggle.setPressed(false);
                        }
                    });

                }

            } else {
                AudioPlayer.getInstance().stop(audioKey);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The overlay is made again in onResume. Clearing it here ties its lifetime to the resumed
        // period.
        clearRadarOverlay();
        mapView.onPause();

        // Pairs with register in onResume, so broadcasts reach the toggle only while
        // resumed.
        playbackReceiver.unregister();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // MapView requires the host to forward low-memory callbacks.
        mapView.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        // This pairs with the unregister in onPause, and relies on the receiver created in
        // onActivityCreated.
        playbackReceiver.register();

        // The text is set on every resume, after the views from onCreateView exist.
        refreshAlertText();
        addRadarOverlay();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map view is made again with each view, so it is destroyed with it.
        mapView.onDestroy();
    }

    private void refreshAlertText() {
        updateAlertText();
    }

    /**
     * Runs only when ops overlays are enabled in the configuration. The callback holds the map
     * through a WeakReference and drops the results if the map is gone. Each load first clears the
     * previous overlays, so repeated loads never stack polygons or markers.
     */
    private void loadOverlays() {
        if (AppConfig2.getInstance().isOpsOverlayEnabled()) {
            DebugLog.log("Map: Update Ops Overlays");
            final WeakReference<GoogleMap> mapRef = new WeakReference<GoogleMap>(googleMap);
            OverlayLoader.load(AlertRepository.getInstance(), new OverlayLoader.Callback() {
                @Override
                public void onOverlaysLoaded(HashMap<PolygonOptions, OverlayInfo> polyMap,
                              HashMap<MarkerOptions, OverlayInfo> markerMap,
                              ArrayList<OverlayInfo> silentPolyList,
                              ArrayList<WDTCustomAlert> canceledAlertList) {
                    GoogleMap map = mapRef.get();
                    if (map != null) { // Ensure map still exists

                        // Remove existing overlays from map
                        clearOverlays();


                        if (polygons == null) {
                            polygons = new ArrayList<>();
                        }
                        if (markers == null) {
                            markers = new ArrayList<>();
                        }

                        for (PolygonOptions polygonOptions : polyMap.keySet()) {

                            //Highlight current alert and raise its opacity
                            if (polyMap.get(polygonOptions).getAlertId().equals(alert.getIdentifier())) {
                                int strokeColor = polygonOptions.getStrokeColor();
                                polygonOptions.fillColor(ColorUtils.withAlpha(strokeColor, 0.4F))
                                        .strokeWidth(3.0F);

                            } else {
                                polygonOptions.strokeWidth(1.0F);
                            }
                            Polygon polyResult = map.addPolygon(polygonOptions);
                            polygons.add(polyResult);
                        }

                        if (markerAlerts == null) {
                            markerAlerts = new HashMap<>();
                        }

                        // Each added marker is recorded both in markers, for removal, and in
                        // markerAlerts, with the OverlayInfo that came with its options.
                        for (MarkerOptions markerOptions : markerMap.keySet()) {
                            Marker markerResult = map.addMarker(markerOptions);

                            markers.add(markerResult);
                            markerAlerts.put(markerResult, markerMap.get(markerOptions));
                        }
                    }
                }
            });
        }
    }

    /**
     * Removes every marker and polygon from the map and empties the collections. The list objects
     * are kept for the next load.
     */
    private void clearOverlays() {

        //Markers
        if (markers != null) {
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }
        //Polygons
        if (polygons != null) {
            for (Polygon polygon : polygons) {
                polygon.remove();
            }
            polygons.clear();
        }
        //Marker Click map
        if (markerAlerts != null) {
            markerAlerts.clear();
        }
    }

    /**
     * Without an audio URL the body is a fixed resource string. Otherwise it is the description,
     * then an empty line made of two line separators, then the URL, which Linkify turns into a
     * link. alert must be non-null.
     */
    protected void updateAlertText() {
        String alertBody;
        if (alert.getAudioUrl() == null) {
            alertBody = ResourceUtil.getString(R.string.getAlertDetailText);
        } else {
            alertBody = String.format("%s%s%s%s",
                    alert.getDescription(),
                    StringUtil.LINE_SEPARATOR,
                    StringUtil.LINE_SEPARATOR,
                    alert.getAudioUrl());
        }

        showAlertText(alertBody);
    }

    /**
     * Sets nothing unless the alert, the title view and the text are all present. The headline
     * goes through StringUtil.formatTitle, and the expiry reads "until " plus the date in the
     * pattern "M/d/yy h:mm a". A title view inside this fragment's layout, if there is one, gets
     * the same title.
     */
    protected void showAlertText(String alertText) {

        if (alert != null &&
                alertTitleView != null &&
                alertText != null) {

            String title = StringUtil.formatTitle(alert.getHeadline());
            String expirationFormat = "M/d/yy h:mm a";
            String expiration = String.format("until %s",
                    new com.valteno.android.common.dates.DateFormatter(expirationFormat).format(alert.getExpirationDate()));

            alertTitleView.setText(title);
            alertExpiryView.setText(expiration);
            alertBodyView.setText(alertText);
            alertBodyView.setContentDescription(contentDescription);

            Linkify
                    .addLinks(alertBodyView, LINKIFY_FLAG);

            TextView titleBarTV = (TextView) getView().findViewById(android.support.design.R.id.title);
            if (titleBarTV != null) {
                titleBarTV.setText(title);
            }

        }
    }

    /**
     * An inner class, not static, so onReceive can reach this fragment's audioToggle.
     */
    class PlaybackReceiver extends BroadcastReceiver {

        public PlaybackReceiver() {
        }

        public void register() {
            IntentFilter intentFilter = new IntentFilter(WDTAudioPlaybackService.ACTION_PLAYBACK_CONTROL);
            intentFilter.addAction(WDTAudioPlaybackService.ACTION_PLAYBACK_STATUS);

            // Registered through the application's LocalBroadcastManager, so only in-process
            // broadcasts arrive. unregister removes this same instance.
            LocalBroadcastManager.getInstance(WDTBaseApplication.getInstance())
                    .registerReceiver(this, intentFilter);
        }

        public void unregister() {
            LocalBroadcastManager.getInstance(WDTBaseApplication.getInstance())
                    .unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The intent filter admits only these two actions, so action is set here.
            if (action.equals(WDTAudioPlaybackService.ACTION_PLAYBACK_CONTROL)) {
                updateToggleState(intent);
            } else if (action.equals(WDTAudioPlaybackService.ACTION_PLAYBACK_STATUS)) {
                onPlaybackStateChanged(intent);
            }
        }

        /**
         * Control broadcasts carry the playback state as an int extra named "data".
         */
        private void updateToggleState(Intent intent) {
            // Get playback state
            final int playbackState = intent != null ?
                    intent.getIntExtra("data", WDTAudioPlaybackService.STATE_STOPPED) :
                    WDTAudioPlaybackService.STATE_STOPPED;
            // A missing intent or extra defaults to 1. A value of 0 sets the playing state and 1
            // sets the stopped state; any other value leaves the toggle unchanged.
            switch (playbackState) {
                case WDTAudioPlaybackService.STATE_PLAYING:
                    audioToggle.setPlayingState();
                    break;
                case WDTAudioPlaybackService.STATE_STOPPED:
                    audioToggle.setStoppedState();
                    break;
                default:
                    break;
            }

        }

        private void onPlaybackStateChanged(Intent intent) {
        }
    }


}
