/*
 * Loads storm reports on a background thread and hands them to the inherited marker code on the
 * main thread. setEnabled(true) starts a new load on every call, and setEnabled(false) clears the
 * markers at once. The enabled field ties the two together: a load that finishes after the layer
 * was turned off is dropped. A failed fetch or parse only logs, leaving the markers as they were.
 */
package com.valteno.android.whitelabel.fragments.map.controllers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;

import unnamed.DebugLog;
import unnamed.FeedClient;
import unnamed.StormReport;

/**
 * Shows the storm reports of the feed server (StormReport.FEED_PATH) on the map while enabled;
 * they are loaded each time it is enabled.
 */
public class StormReportController extends StormReportMarkerController {

    /**
     * The finished list is posted through this handler so setItems runs on the main thread, where
     * the map's markers must be changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean enabled;

    public StormReportController(Activity context) {
        super(context);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            load();
        } else {
            clear();
        }
    }

    private void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<StormReport> reports = new ArrayList<StormReport>();
                try {
                    JSONArray array = new JSONArray(FeedClient.get(StormReport.FEED_PATH));
                    for (int i = 0; i < array.length(); i++) {
                        reports.add(new StormReport(array.getJSONObject(i)));
                    }
                } catch (IOException | JSONException e) {
                    // Any IO or JSON error ends the thread before anything is posted, so a partly
                    // parsed list is discarded.
                    DebugLog.log("Storm reports not loaded: " + e);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the layer may have been disabled while the load
                        // ran; without this a late result would bring back cleared markers.
                        if (enabled) {
                            setItems(reports);
                        }
                    }
                });
            }
        }, "StormReports").start();
    }
}
