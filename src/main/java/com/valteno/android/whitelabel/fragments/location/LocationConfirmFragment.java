/*
 * Lets the user confirm a chosen location, edit its name and drag its map marker, then saves it
 * through WDTLocationManager. setLocation must be called before the fragment reaches
 * onActivityCreated, which reads the location's name. onSaveInstanceState parcels the location so
 * that a recreated fragment gets it back. A new SupportMapFragment is added on each resume and
 * removed on each pause; once its map is ready, the camera moves to the location and a draggable
 * marker is placed there. Saving builds a new WDTLocation from the field text and the marker
 * position, shows a popup, and closes the full-screen layer when the manager calls back.
 */
package com.valteno.android.whitelabel.fragments.location;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.WHTMainActivity;

import unnamed.FragmentUtils;

public class LocationConfirmFragment extends Fragment {

    private EditText addressField;
    /**
     * Replaced each time a new map becomes ready, because the map fragment is recreated on every
     * resume.
     */
    private Marker marker;
    private SupportMapFragment mapFragment;
    /**
     * Set through setLocation, or restored from the saved state; it must be non-null by
     * onActivityCreated.
     */
    private WDTLocation location;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_location_search_confirm, container, false);

        addressField = (EditText)v.findViewById(R.id.locationSaveAddress);

        setupSaveButton(v);

        return v;
    }

    private void setupSaveButton(View v) {

        View button = v.findViewById(R.id.locationSaveButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Built from the edited name and the marker's position, so dragging the marker
                // changes the saved coordinates. The marker is assigned only in showLocationOnMap,
                // once the map is ready; before that the chosen location's position is saved.
                final WDTLocation editedLocation = new WDTLocation(
                        addressField.getText().toString(),
                        marker != null ? marker.getPosition()
                                : new LatLng(location.getLatitude(), location.getLongitude()));

                ((WHTMainActivity) getActivity()).showPopup(
                        "Adding " + editedLocation.getName() + " ...");

                // The callback ignores the success flag: in either case the popup is hidden and
                // the full-screen layer is closed.
                WDTLocationManager.getInstance().
                        addLocation(editedLocation, new WDTLocationManager.Callback() {

                            @Override
                            public void onComplete(boolean success) {

                                ((WHTMainActivity) getActivity()).hidePopup();
                                FragmentUtils.closeFullScreen(getActivity(), false);
                            }
                        });
            }
        });
    }

    private void showLocationOnMap(GoogleMap googleMap) {

        // Does nothing while either is missing, so no marker exists and saving falls back to the
        // location's own coordinates.
        if(location!=null && googleMap!=null) {

            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            // Zoom 12 gives a city-level view around the location.
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder()
                            .target(position)
                            .zoom(12)
                            .build()));

            marker = googleMap.addMarker(new MarkerOptions()
                    .position(position));
            marker.setDraggable(true);

            googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                @Override
                public void onMarkerDrag(Marker marker) {

                }

                @Override
                public void onMarkerDragEnd(Marker markerDropped) {
                    // Copies the dropped position onto the field marker, whose position the save
                    // button reads.
                    marker.setPosition(markerDropped.getPosition());
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setLocation must have been called before this runs, or the location comes back from
        // the saved state after a recreation. The location's name fills the editable field.
        if (savedInstanceState != null) {
            location = savedInstanceState.getParcelable("location");
        }
        addressField.setText(location.getName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored so that onActivityCreated can restore the location after the system recreates
        // this fragment.
        outState.putParcelable("location", location);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Adding the map here and removing it in onPause keeps at most one map fragment from this
        // fragment in the container at a time.
        addMapFragment();
    }

    @Override
    public void onPause() {
        super.onPause();

        removeMapFragment();
    }

    public void setLocation(WDTLocation location) {
        this.location = location;
    }

    private void addMapFragment() {

        FragmentTransaction transaction =
                getActivity().getSupportFragmentManager().beginTransaction();
        mapFragment = new SupportMapFragment();

        // The callback is registered before the commit; it fires once the map is ready and then
        // places the camera and marker.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                showLocationOnMap(googleMap);
            }
        });

        // The map is held by the activity's fragment manager rather than a child manager, so
        // removeMapFragment must remove it explicitly.
        transaction.add(R.id.mapFragmentContainer, mapFragment);
        transaction.commit();
    }

    private void removeMapFragment() {

        if(mapFragment!=null) {
            FragmentTransaction transaction =
                    getActivity().getSupportFragmentManager().beginTransaction();
            transaction.remove(mapFragment);
            transaction.commit();
            // Clearing the reference makes a second removal call a no-op, for example a pause with
            // no resume in between.
            mapFragment = null;
        }
    }
}
