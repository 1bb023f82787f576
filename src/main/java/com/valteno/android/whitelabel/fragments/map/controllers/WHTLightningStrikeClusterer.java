/*
 * Turns a list of lightning strikes into map markers, replacing those of the previous call.
 * showStrikes first removes its own markers, gets the groups from group, and puts one marker for
 * each group at the mean of its coordinates. group gives each strike a key, either its index or
 * its Web Mercator grid cell, and collects the strikes of each key. The markers list is the state
 * shared by showStrikes and clear.
 */
package com.valteno.android.whitelabel.fragments.map.controllers;

import android.content.Context;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valteno.android.common.maps.lightning.WDTLightningController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws lightning strikes as markers. Below the controller's maximum zoom, the strikes in one
 * 40 dp square of the map (Mercator grid at the whole zoom level) share one marker at their mean
 * position, titled with their count.
 */
public class WHTLightningStrikeClusterer implements WDTLightningController.StrikeClusterer {

    private static final double CELL_DP = 40.0;

    private final List<Marker> markers = new ArrayList<Marker>();

    public WHTLightningStrikeClusterer(Context context) {
    }

    @Override
    public void showStrikes(GoogleMap map, List<LatLng> strikes, float zoom, int maxZoom) {
        // Without this, every redraw would add markers on top of the old ones.
        clear();
        // The cast drops the fraction, so zoom 5.9 uses the zoom 5 grid and the cells stay the
        // same while zooming within one level.
        for (List<LatLng> group : group(strikes, (int) zoom, maxZoom)) {
            double latitude = 0;
            double longitude = 0;
            for (LatLng strike : group) {
                latitude += strike.latitude;
                longitude += strike.longitude;
            }
            boolean many = group.size() > 1;
            markers.add(map.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude / group.size(), longitude / group.size()))
                    .title(many ? group.size() + " strikes" : "Lightning strike")
                    .icon(BitmapDescriptorFactory.fromResource(many ? R.drawable.map_lightning_cluster : R.drawable.map_lightning_strike))));
        }
    }

    /** One group a strike at or above maxZoom, else one a grid cell, in the order first met. */
    static List<List<LatLng>> group(List<LatLng> strikes, int zoom, int maxZoom) {
        Map<String, List<LatLng>> cells = new LinkedHashMap<String, List<LatLng>>();
        // Number of cells across the world: at zoom 3, 256 * 8 / 40 = 51.2, so each cell spans
        // about 7 degrees of longitude.
        double cells1d = 256.0 * Math.pow(2, zoom) / CELL_DP;
        for (int i = 0; i < strikes.size(); i++) {
            LatLng strike = strikes.get(i);
            String key;
            if (zoom >= maxZoom) {
                // The index is unique, so at or above maxZoom each strike is its own group and
                // gets its own marker.
                key = String.valueOf(i);
            } else {
                double sin = Math.sin(Math.toRadians(strike.latitude));
                // Example at zoom 3: longitude 0 gives 180 / 360 * 51.2 = 25.6, which floors to
                // column 25.
                long x = (long) Math.floor((strike.longitude + 180.0) / 360.0 * cells1d);
                // Mercator row, counted from the north: latitude 0 gives log(1) = 0 and 0.5 * 51.2
                // = 25.6, so row 25; northern latitudes give smaller rows.
                long y = (long) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * cells1d);
                key = x + "/" + y;
            }
            List<LatLng> cell = cells.get(key);
            if (cell == null) {
                cell = new ArrayList<LatLng>();
                cells.put(key, cell);
            }
            cell.add(strike);
        }
        // The LinkedHashMap keeps the groups in the order their first strike appeared in the
        // input.
        return new ArrayList<List<LatLng>>(cells.values());
    }

    @Override
    public void clear() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }
}
