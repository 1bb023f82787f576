/*
 * Shows one alert for one location: title, expiry and body text, a fixed map centred on the
 * location with a marker and a radar swarm overlay, a share button, a store preview and an audio
 * toggle. The alert and location come from newInstance or, after recreation, from the saved
 * bundle. setAlertAndLocation also sets an update listener on the alert, and that listener's
 * callback is what fills the text views. The setup calls in onActivityCreated need the inflated
 * view. The map's lifecycle is forwarded from the fragment, the swarm overlay is removed on pause
 * and rebuilt on resume or when the map is ready, and a playback receiver is registered only
 * between onResume and onPause to move the audio toggle between playing and stopped.
 */
package com.valteno.android.whitelabel.fragments.location.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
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
import com.google.android.gms.maps.model.MarkerOptions;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.audio.WDTAudioPlaybackService;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.common.gui.WDTImageToggleButton;
import com.valteno.android.common.gui.WDTTriStateToggleButton;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.googlemapslib.WDTSwarmManager;
import com.valteno.android.googlemapslib.WDTSwarmOverlay;
import com.valteno.android.whitelabel.store.WDTStorePreviewView;
import com.valteno.android.whitelabel.store.WHTStoreActivity;

import unnamed.ImageUtils;
import unnamed.ActivityLauncher;
import unnamed.ResourceUtil;
import unnamed.StringUtil;
import unnamed.AppConfig2;

public class AlertDetailFragment extends Fragment {

    private MapView mapView;
    /**
     * Null until the getMapAsync callback stores it; showSwarmOverlay and shareSnapshot test for
     * null before using it.
     */
    private GoogleMap googleMap;
    /**
     * At most one overlay is kept here, because showSwarmOverlay removes the current one before
     * creating another.
     */
    private WDTSwarmOverlay swarmOverlay;

    private WDTAlert alert;
    private WDTLocation location;

    private WDTTriStateToggleButton audioToggle;
    private PlaybackReceiver playbackReceiver;

    /**
     * Key of the last playback started from this screen, built from swarm id and alert id; the
     * same key is passed to stop.
     */
    private String audioKey;

    private TextView titleView;
    private TextView expiryView;
    private TextView bodyView;

    /**
     * Returns null when location is null, since the map code reads location without a check; a
     * null alert is accepted.
     */
    public static AlertDetailFragment newInstance(WDTAlert alert, WDTLocation location) {
        AlertDetailFragment fragment = null;
        if (location != null) {
            fragment = new AlertDetailFragment();
            fragment.setAlertAndLocation(alert, location);
        }
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment recreated by the system takes back the alert and location it saved.
        if (savedInstanceState != null) {
            // The keys match those written in onSaveInstanceState; this also sets a fresh update
            // listener on the restored alert object.
            setAlertAndLocation(savedInstanceState.getParcelable("alert"), savedInstanceState.getParcelable("location"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the three text views found here are the ones updateViews
        // writes to.
        View v = inflater.inflate(R.layout.fragment_locationalert_detail, container, false);

        titleView = (TextView) v.findViewById(android.support.design.R.id.alertTitle);
        expiryView = (TextView) v.findViewById(R.id.alertExpiry);
        bodyView = (TextView) v.findViewById(R.id.alertBody);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each setup call uses getView(), which is only set once onCreateView has returned, so
        // they run here and not in onCreate.
        setupShareButton();
        setupStoreButton();
        setupAudioToggle();
        setupMap(savedInstanceState);

        // Created here but registered only in onResume and unregistered in onPause.
        playbackReceiver = new PlaybackReceiver();

        // On first creation googleMap is still null here, so nothing is created; the calls in
        // onMapReady and onResume create the overlay once the map exists.
        showSwarmOverlay();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("alert", alert);
        outState.putParcelable("location", location);

        // The map writes its state into the same bundle, which setupMap later hands back to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Called from newInstance, from onCreate on restore, and again on each resume through
     * registerAlertListener.
     */
    private void setAlertAndLocation(WDTAlert alert, WDTLocation location) {
        this.alert = alert;
        this.location = location;

        registerAlertListener();
    }

    private void setupStoreButton() {
        WDTStorePreviewView previewView = (WDTStorePreviewView) getView().findViewById(R.id.storePreview);

        // Premium builds hide the preview and drop the buy listener; otherwise the buy button
        // opens the store.
        if (AppConfig2.getInstance().isPremium()) {
            //No buy button
            previewView.setBuyButtonOnClickListener(null);
            previewView.setVisibility(View.GONE);
        } else {
            previewView.setVisibility(View.VISIBLE);
            previewView.setBuyButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStore();
                }
            });
        }
    }

    private void setupMap(Bundle savedInstanceState) {
        mapView = (MapView) getView().findViewById(R.id.mapView);
        // MapView needs its host's lifecycle forwarded: onCreate here, and onResume, onPause,
        // onLowMemory and onDestroy (at onDestroyView) below.
        mapView.onCreate(savedInstanceState);

        // The map view is handed to the shared swarm manager, which later creates the overlay in
        // showSwarmOverlay.
        WDTSwarmManager.getInstance().attachMapView(mapView, null);
        // The callback arrives later, so every use of googleMap before it must cope with null.
        mapView.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                AlertDetailFragment.this.googleMap = googleMap;

                // Updates the location and zoom of the MapView
                MapsInitializer.initialize(getActivity());
                // Camera first, then marker and overlay, all needing the googleMap field just
                // stored.
                moveCameraToLocation();

                addLocationMarker();

                showSwarmOverlay();

                // Scroll, zoom, rotate gestures, zoom controls and the toolbar are all turned off,
                // leaving the map as a fixed preview.
                UiSettings settings = AlertDetailFragment.this.googleMap.getUiSettings();
                settings.setScrollGesturesEnabled(false);
                settings.setZoomControlsEnabled(false);
                settings.setZoomGesturesEnabled(false);
                settings.setRotateGesturesEnabled(false);
                settings.setMapToolbarEnabled(false);
            }
        });
    }

    private void moveCameraToLocation() {
        LatLng latLng = location.getLatLng();
        // Centred on the location at zoom 8, with no tilt or bearing set.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(8).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void addLocationMarker() {
        LatLng latLng = location.getLatLng();
        String markerTitle = location.getName();

        //Add a marker at location
        googleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(markerTitle));
    }

    private void showSwarmOverlay() {
        // Needs an alert with a swarm id; if the map is not ready yet, any old overlay is still
        // removed but no new one is created.
        if (alert != null && alert.getSwarmId() != null) {
            clearSwarmOverlay();

            if (googleMap != null) {
                // The base layer name comes from a string resource and is passed with the alert's
                // swarm id to the swarm manager.
                String layerStr = ResourceUtil.getString(R.string.radarBaseLayer);
                swarmOverlay = WDTSwarmManager.getInstance().createOverlay(alert.getSwarmId(), layerStr);
            }
        }
    }

    private void clearSwarmOverlay() {
        if (swarmOverlay != null) {
            // Nulling the field after removal makes a second call a no-op.
            swarmOverlay.remove();
            swarmOverlay = null;
        }
    }

    private void shareSnapshot() {
        if (googleMap != null) {
            // The snapshot waits until the map reports it has loaded; a tap before the map exists
            // does nothing.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {
                            View rootView = getView();
                            // The fragment's root view is captured into a bitmap, and the map
                            // snapshot is then drawn over it at mapView's left and top offsets so
                            // the shared image includes the map.
                            Bitmap buffer = ImageUtils.captureView(rootView);
                            Canvas canvas = new Canvas(buffer);
                            canvas.drawBitmap(bitmap, mapView.getLeft(), mapView.getTop(), new Paint());

                            String defaultBody = "Alert";
                            // The share body is "Alert" unless the alert, its expiry and title
                            // exist. It then reads "<title> for <location name> until <expiry>",
                            // with the expiry as month/day/4-digit year, 12-hour time, AM/PM and
                            // zone.
                            if (alert != null && alert.getExpirationDate() != null && alert.getTitle() != null) {
                                // Formats the expiry as month/day/4-digit year, hour, minutes,
                                // AM/PM and zone.
                                String dateFormat = "M/d/yyyy h:mm a z";
                                com.valteno.android.common.dates.DateFormatter expiryDate = new com.valteno.android.common.dates.DateFormatter(dateFormat);
                                String expString = expiryDate.format(alert.getExpirationDate());

                                defaultBody = String.format("%s for %s until %s", alert.getTitle(), location.getName(), expString);
                            }

                            // Subject reads "<app name> screenshot"; the composed bitmap and body
                            // are handed to ImageUtils.shareImage.
                            String subject = String.format("%s screenshot", WDTBaseApplication.getInstance().getAppName());
                            ImageUtils.shareImage(getActivity(), buffer, subject, defaultBody);

                            //Don't need this one anymore
                            bitmap.recycle();
                        }
                    });
                }
            });

        }
    }

    private void openStore() {
        // The reorder flag brings an existing store activity to the front rather than stacking
        // another.
        ActivityLauncher.launch(this.getActivity(), WHTStoreActivity.class, null, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    private void setupShareButton() {
        View shareView = getView().findViewById(R.id.shareButton);

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSnapshot();
            }
        });
    }

    private void setupAudioToggle() {
        // One config flag decides both whether the toggle is shown and whether it gets a listener.
        final boolean isAudioEnabled = AppConfig2.getInstance().isAlertAudioEnabled();

        audioToggle = (WDTTriStateToggleButton) getView().findViewById(R.id.playAlertAudio);

        int visibility = isAudioEnabled ? View.VISIBLE : View.GONE;
        audioToggle.setVisibility(visibility);

        if (isAudioEnabled) {
            audioToggle.setOnCheckedChangeListener(new WDTImageToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(WDTImageToggleButton buttonView, boolean isChecked) {
                    onAudioToggled(buttonView, isChecked);
                }
            });
        } else {
            // With audio disabled the toggle is hidden and has no click listener.
            audioToggle.setOnClickListener(null);
        }
    }

    /**
     * Checking plays the alert's audio text under a new key; unchecking stops whatever was started
     * under audioKey.
     */
    private void onAudioToggled(WDTImageToggleButton buttonView, boolean isChecked) {
        if (this.alert != null) {
            if (isChecked) {
                String alertAudioUrl = alert.getAudioText();
                if (StringUtil.isNotEmpty(alertAudioUrl)) {
                    // For example swarm id "S1" and alert id "42" give the key "S1_42".
                    audioKey = String.format("%s_%s", alert.getSwarmId(), alert.getId());
                    com.valteno.android.common.audio.AudioPlayer.getInstance().play(alertAudioUrl, audioKey, new com.valteno.android.common.audio.AudioPlayer.PlaybackListener() {
                        @Override
                        public void onPlaybackFinished(String s) {
                            // When playback ends the toggle is shown as not pressed.
                            audioToggle.setPressed(false);
                        }
                    });
                }
            } else {
                com.valteno.android.common.audio.AudioPlayer.getInstance().stop(audioKey);
            }
        }
    }

    // Map stuff

    @Override
    public void onPause() {
        super.onPause();

        // Removed here and rebuilt by showSwarmOverlay in onResume.
        clearSwarmOverlay();

        mapView.onPause();

        // Pairs with register in onResume so no broadcast reaches a paused fragment.
        playbackReceiver.unregister();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();

        mapView.onResume();

        // Registration, the alert listener and the overlay are all renewed on each resume, undoing
        // what onPause removed.
        playbackReceiver.register();
        registerAlertListener();
        showSwarmOverlay();
    }

    @Override
    public void onStart() {
        // Adds nothing beyond the superclass call.
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The map view is made again with each view, so it is destroyed with it.
        mapView.onDestroy();
    }

    private void registerAlertListener() {
        if (alert != null) {
            // The listener refreshes the text views whenever the alert reports an update.
            alert.setUpdateListener(new WDTAlert.UpdateListener() {
                @Override
                public void onUpdate(WDTAlert alert) {
                    onAlertUpdated();
                }
            });
        }
    }

    private void onAlertUpdated() {
        updateViews();
    }

    /**
     * The text views are only written here, which runs only when the alert reports an update.
     */
    private void updateViews() {
        final View v = this.getView();

        // getView() is null once the view is destroyed, so updates arriving then are skipped.
        if (alert != null && v != null) {
            String bodyText = alert.getDetailText();
            // A missing detail text falls back to a string resource; a missing title becomes
            // empty.
            if (bodyText == null) {
                bodyText = ResourceUtil.getString(R.string.getAlertDetailText);
            }

            String alertTitle = alert.getTitle();
            if (alertTitle == null) {
                alertTitle = "";
            }

            String alertDateFormat = "M/d/yy h:mm a";
            com.valteno.android.common.dates.DateFormatter alertDate = new com.valteno.android.common.dates.DateFormatter(alertDateFormat);
            // Short form, month/day/2-digit year, hour, minutes and AM/PM, then prefixed with
            // "until".
            String expiryDateString = alertDate.format(alert.getExpirationDate());

            String alertExpiry = String.format("until %s", expiryDateString);

            titleView.setText(alertTitle);
            expiryView.setText(alertExpiry);
            bodyView.setText(bodyText);
            // The body's content description is the alert's audio text, so accessibility services
            // read that instead of the shown text.
            bodyView.setContentDescription(alert.getAudioText());

            // Also set the title view, if the layout has one
            TextView titleView = (TextView) v.findViewById(android.support.design.R.id.title);
            if (titleView != null) {
                titleView.setText(alertTitle);
            }
        }
    }

    /**
     * Listens for the playback service's control and status broadcasts; only control broadcasts
     * change the UI.
     */
    class PlaybackReceiver extends BroadcastReceiver{
        public PlaybackReceiver() {

        }

        public void register() {
            IntentFilter filter = new IntentFilter(WDTAudioPlaybackService.ACTION_PLAYBACK_CONTROL);
            filter.addAction(WDTAudioPlaybackService.ACTION_PLAYBACK_STATUS);

            // Registered with the application's LocalBroadcastManager, so only in-process
            // broadcasts arrive.
            LocalBroadcastManager.getInstance(WDTBaseApplication.getInstance()).registerReceiver(this, filter);
        }

        public void unregister() {
            LocalBroadcastManager.getInstance(WDTBaseApplication.getInstance()).unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Actions other than the two registered ones fall through with no effect.
            if (intentAction.equals(WDTAudioPlaybackService.ACTION_PLAYBACK_CONTROL)) {
                handleControlIntent(intent);
            } else if (intentAction.equals(WDTAudioPlaybackService.ACTION_PLAYBACK_STATUS)) {
                handleStatusIntent(intent);
            }
        }

        private void handleControlIntent(Intent intent) {
            // Update the toggle from the playback state
            int status = WDTAudioPlaybackService.STATE_STOPPED;

            if (intent != null) {
                status = intent.getIntExtra("data", status);
            }

            // States other than playing and stopped leave the toggle as it is.
            switch (status) {
                case WDTAudioPlaybackService.STATE_PLAYING: {
                    audioToggle.setPlayingState();
                    break;
                }
                case WDTAudioPlaybackService.STATE_STOPPED: {
                    audioToggle.setStoppedState();
                    break;
                }
                default: {
                    break;
                }
            }
        }

        private void handleStatusIntent(Intent intent) {
            // Status updates are ignored
        }
    }
}
