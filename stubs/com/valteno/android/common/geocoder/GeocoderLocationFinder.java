/*
 * Stand-in for the geocoding service, which can't be had here. It searches the places given to
 * the feed server at /geocoder/places.json:
 *   {"places":[{"name":"Fresno, CA", "latitude":36.7378, "longitude":-119.7871, "region":"California"}]}
 * A place matches an address when every word of the address is found in its name or region
 * (case ignored), in the order of the file.
 */
package com.valteno.android.common.geocoder;

import android.os.Handler;
import android.os.Looper;

import com.valteno.android.common.location.WDTLocation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import unnamed.FeedClient;

/**
 * Both lookups share search, which on a new thread reads the places JSON through FeedClient, turns
 * each entry into a WDTLocation, lets the Chooser pick and order them, then posts onFound, or
 * onError with the exception message, to the main thread. find keeps places whose lowercased name
 * and region contain every word; a blank address splits to one empty word, so every place matches.
 */
public class GeocoderLocationFinder implements LocationFinder {

    /** Answers the matching places, or an error when the places can't be read. */
    @Override
    public void find(final String address, final Listener listener) {
        final String[] words = address.trim().toLowerCase(Locale.US).split("[\\s,]+");
        search(listener, new Chooser() {
            @Override
            public ArrayList<WDTLocation> choose(ArrayList<WDTLocation> places) {
                ArrayList<WDTLocation> found = new ArrayList<>();
                for (WDTLocation place : places) {
                    String region = place.getRegion() != null ? place.getRegion() : "";
                    String text = (place.getName() + " " + region).toLowerCase(Locale.US);
                    boolean all = true;
                    for (String word : words) {
                        all = all && text.contains(word);
                    }
                    if (all) {
                        found.add(place);
                    }
                }
                return found;
            }
        });
    }

    /** Answers every place, the nearest to the position first. */
    public void findNearest(final double latitude, final double longitude, Listener listener) {
        search(listener, new Chooser() {
            @Override
            public ArrayList<WDTLocation> choose(ArrayList<WDTLocation> places) {
                Collections.sort(places, new Comparator<WDTLocation>() {
                    @Override
                    public int compare(WDTLocation a, WDTLocation b) {
                        return Double.compare(distance(a), distance(b));
                    }

                    private double distance(WDTLocation place) {
                        double dLat = place.getLatitude() - latitude;
                        double dLon = (place.getLongitude() - longitude) * Math.cos(Math.toRadians(latitude));
                        return dLat * dLat + dLon * dLon;
                    }
                });
                return places;
            }
        });
    }

    private interface Chooser {
        ArrayList<WDTLocation> choose(ArrayList<WDTLocation> places);
    }

    private void search(final Listener listener, final Chooser chooser) {
        final String url = FeedClient.url("/geocoder/places.json");
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<WDTLocation> found = null;
                String error = null;
                try {
                    JSONArray places = new JSONObject(FeedClient.read(url)).getJSONArray("places");
                    ArrayList<WDTLocation> all = new ArrayList<>();
                    for (int i = 0; i < places.length(); i++) {
                        all.add(new WDTLocation(places.getJSONObject(i)));
                    }
                    found = chooser.choose(all);
                } catch (Exception e) {
                    error = String.valueOf(e.getMessage());
                }
                final ArrayList<WDTLocation> result = found;
                final String message = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.onFound(GeocoderLocationFinder.this, result);
                        } else {
                            listener.onError(GeocoderLocationFinder.this, message);
                        }
                    }
                });
            }
        }).start();
    }
}
