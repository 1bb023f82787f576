package com.valteno.android.whitelabel.fragments.map.controllers;

import android.app.Activity;

import com.valteno.android.whitelabel.fragments.map.AbstractMapFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import unnamed.CellJournalistItem;
import unnamed.JournalistFeed;
import unnamed.MediaItem;
import unnamed.SocialWeatherData;

/**
 * Shows the reports of the journalist feed on the map while enabled, again after each load of
 * the feed.
 */
public class SocialWeatherController extends ClusterMarkerController implements Observer {

    private JournalistFeed feed;

    public SocialWeatherController(Activity context, AbstractMapFragment mapFragment) {
        super(context, mapFragment);
    }

    public void setFeed(JournalistFeed feed) {
        this.feed = feed;
    }

    /** Enabled: shows the reports loaded so far and loads the feed if it never was. */
    public void setEnabled(boolean enabled) {
        if (feed == null) {
            return;
        }
        if (enabled) {
            feed.addObserver(this);
            showReports();
            feed.requestRefresh(false);
        } else {
            feed.deleteObserver(this);
            clear();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        showReports();
    }

    private void showReports() {
        List<MediaItem> items = feed.getItems();
        if (items != null) {
            List<SocialWeatherData> reports = new ArrayList<SocialWeatherData>();
            for (MediaItem item : items) {
                reports.add(new SocialWeatherData((CellJournalistItem) item));
            }
            setItems(reports);
        }
    }
}
