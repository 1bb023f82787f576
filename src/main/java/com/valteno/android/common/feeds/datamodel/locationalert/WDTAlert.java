package com.valteno.android.common.feeds.datamodel.locationalert;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.valteno.android.common.dates.WDTDate;

import org.json.JSONObject;

import unnamed.FeedClient;

/**
 * A watch, warning or advisory of one location, read from the location's alert feed (the feed
 * server path is chosen by WDTLocation). JSON:
 * {"id":"a1","title":"Tornado Warning","level":"warning","swarmId":"TOW",
 *  "backgroundColor":"#cc0000","textColor":"#ffffff","expires":1781000000,"audioText":"..."}
 * level is advisory, watch or warning (anything else is CLEAR); expires is in epoch seconds.
 * The body text is loaded when a listener is set, from feedServerUrl + /alerts/[id]/detail.txt
 * (plain text), and the listener is told when it arrives.
 */
public class WDTAlert implements Parcelable {

    /** Alert levels, lowest first. */
    public enum Level {
        CLEAR, ADVISORY, WATCH, WARNING
    }

    /** Told when the alert's data (its body text) arrives. */
    public interface UpdateListener {
        void onUpdate(WDTAlert alert);
    }

    private String id;
    private String title;
    private Level level;
    private String swarmId;
    private int backgroundColor;
    private int textColor;
    private long expires;
    private String audioText;
    private String detailText;

    private UpdateListener updateListener;
    private boolean loadingDetail;

    public WDTAlert(JSONObject json) {
        id = json.optString("id", null);
        title = json.optString("title", null);
        level = parseLevel(json.optString("level", ""));
        swarmId = json.optString("swarmId", null);
        backgroundColor = parseColor(json.optString("backgroundColor", null), Color.GRAY);
        textColor = parseColor(json.optString("textColor", null), Color.WHITE);
        expires = json.optLong("expires", 0L);
        audioText = json.optString("audioText", null);
    }

    private static Level parseLevel(String name) {
        for (Level l : Level.values()) {
            if (l.name().equalsIgnoreCase(name)) {
                return l;
            }
        }
        return Level.CLEAR;
    }

    private static int parseColor(String color, int fallback) {
        try {
            return color == null ? fallback : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Level getLevel() {
        return level;
    }

    public String getSwarmId() {
        return swarmId;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public WDTDate getExpirationDate() {
        return expires == 0L ? null : new WDTDate(expires * WDTDate.MILLIS_PER_SECOND, null);
    }

    public String getAudioText() {
        return audioText;
    }

    /** The body text, or null until it has arrived. */
    public String getDetailText() {
        return detailText;
    }

    /**
     * Sets the one listener. It is told at once (on the main thread) if the body text is here,
     * else when it arrives; the load starts now if it hasn't yet.
     */
    public void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
        if (detailText != null) {
            notifyUpdate();
        } else if (!loadingDetail) {
            loadingDetail = true;
            loadDetailText();
        }
    }

    private void notifyUpdate() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (updateListener != null) {
                    updateListener.onUpdate(WDTAlert.this);
                }
            }
        });
    }

    private void loadDetailText() {
        final String url = FeedClient.url("/alerts/" + id + "/detail.txt");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = FeedClient.read(url);
                } catch (Exception e) {
                    body = null;
                }
                final String text = body;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDetail = false;
                        detailText = text;
                        // Told also when nothing came, so the screen shows its fallback text.
                        if (updateListener != null) {
                            updateListener.onUpdate(WDTAlert.this);
                        }
                    }
                });
            }
        }).start();
    }

    protected WDTAlert(Parcel in) {
        id = in.readString();
        title = in.readString();
        level = Level.values()[in.readInt()];
        swarmId = in.readString();
        backgroundColor = in.readInt();
        textColor = in.readInt();
        expires = in.readLong();
        audioText = in.readString();
        detailText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeInt(level.ordinal());
        dest.writeString(swarmId);
        dest.writeInt(backgroundColor);
        dest.writeInt(textColor);
        dest.writeLong(expires);
        dest.writeString(audioText);
        dest.writeString(detailText);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WDTAlert> CREATOR = new Creator<WDTAlert>() {
        @Override
        public WDTAlert createFromParcel(Parcel in) {
            return new WDTAlert(in);
        }

        @Override
        public WDTAlert[] newArray(int size) {
            return new WDTAlert[size];
        }
    };
}
