package unnamed;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * The feed of a media section. Its URL answers a JSON array with one object per item; a load runs
 * on a background thread, then the items are put into the same list (null until the first load)
 * and the observers get that list on the main thread. A failed load changes no items, but the
 * observers are told as well (with the list as it was, null if no load succeeded yet).
 */
public abstract class SocialDataProvider<T> extends Observable {

    private final String url;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean loading = false;
    private boolean reloadPending = false;

    protected ArrayList<T> items;

    protected SocialDataProvider(String url) {
        this.url = url;
    }

    /** The URL of a feed config's "path" on the feed server. */
    public static String feedUrl(PushMessage feed) {
        return FeedClient.url(PushMessageUtils.getString(feed, "path"));
    }

    public String getUrl() {
        return url;
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    /** Called as the section resumes: loads the feed if it never was, or again when forced. */
    public void setResumed(boolean force) {
        refresh(force);
    }

    /**
     * Loads the feed; without force only if it never was. A forced load asked for while one is
     * under way runs after it.
     */
    public void refresh(boolean force) {
        if (loading) {
            reloadPending |= force;
            return;
        }
        if (!force && items != null) {
            return;
        }
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<T> loaded = null;
                try {
                    JSONArray array = new JSONArray(FeedClient.read(url));
                    loaded = new ArrayList<>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        loaded.add(parseItem(array.getJSONObject(i)));
                    }
                } catch (IOException | JSONException e) {
                    DebugLog.log("Feed " + url + " not loaded: " + e);
                }
                final List<T> result = loaded;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        if (reloadPending) {
                            reloadPending = false;
                            refresh(true);
                        }
                        if (result != null) {
                            if (items == null) {
                                items = new ArrayList<>();
                            }
                            items.clear();
                            items.addAll(result);
                        }
                        setChanged();
                        notifyObservers(items);
                    }
                });
            }
        }, "SocialDataProvider").start();
    }

    /** One item of the feed from its JSON object. */
    protected abstract T parseItem(JSONObject json) throws JSONException;
}
