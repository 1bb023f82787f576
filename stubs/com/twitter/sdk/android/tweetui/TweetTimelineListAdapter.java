/*
 * Stand-in for the Twitter Kit's timeline adapter (com.twitter.sdk.android.tweetui), which is not
 * served here. The timeline is read from a URL answering a JSON array of tweets
 * [{"user": "...", "text": "..."}]; each row shows the user and the text.
 */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.twitter.sdk.android.core.Callback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Each refresh reads the whole URL body on a new thread, parses it as a JSON array, then on the
 * main thread swaps in the new list, notifies the view and calls back with the count; the
 * constructor starts the first load.
 */
public class TweetTimelineListAdapter extends BaseAdapter {

    private final Context context;
    private final String timelineUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<JSONObject> tweets = new ArrayList<>();

    /** Starts loading the timeline at once. */
    public TweetTimelineListAdapter(Context context, String timelineUrl) {
        this.context = context;
        this.timelineUrl = timelineUrl;
        refresh(null);
    }

    /** Loads the timeline again; the callback, if any, gets the number of tweets. */
    public void refresh(final Callback<Integer> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<JSONObject> loaded = new ArrayList<>();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(timelineUrl).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        JSONArray array = new JSONArray(out.toString("UTF-8"));
                        for (int i = 0; i < array.length(); i++) {
                            loaded.add(array.getJSONObject(i));
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    // Any failure keeps the old tweets and calls nothing back, as this Callback
                    // has no failure method.
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        tweets = loaded;
                        notifyDataSetChanged();
                        if (callback != null) {
                            callback.success(loaded.size());
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        JSONObject tweet = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(tweet.optString("user"));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(tweet.optString("text"));
        return convertView;
    }
}
