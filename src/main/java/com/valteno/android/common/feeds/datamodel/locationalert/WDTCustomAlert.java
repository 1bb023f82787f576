/*
 * Holds one custom alert read from a feed JSON object and carries it between Android components as
 * a Parcelable. The JSON constructor fills each field and falls back to null, 0, red or an empty
 * area for missing keys. The getters hand the values back, turning the expiry into a WDTDate and
 * the area's corners into a bounding box. The parcel constructor and writeToParcel read and write
 * the same fields in the same order.
 */
package com.valteno.android.common.feeds.datamodel.locationalert;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.valteno.android.common.dates.WDTDate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom, tropical or heavy-rain alert with its area, read from a location's custom-alert
 * feeds (paths chosen by WDTLocation) and from AlertRepository (/alerts/custom.json). JSON:
 * {"id":"c1","title":"Flood Alert","headline":"flood alert","eventName":"Flood",
 *  "name":"flood1","typeCode":"FLA","description":"... http://...","audioUrl":"http://...",
 *  "expires":1781000000,"color":"#0066ff","polygon":[[35.1,-97.2],[35.4,-97.2],[35.4,-96.8]]}
 * expires is in epoch seconds; polygon is a list of [latitude, longitude].
 */
public class WDTCustomAlert implements Parcelable {

    private String identifier;
    private String title;
    private String headline;
    private String eventName;
    private String name;
    private String typeCode;
    private String description;
    private String audioUrl;
    /**
     * Epoch seconds; 0 means no expiry, which getExpirationDate turns into null.
     */
    private long expires;
    private int color;
    /**
     * Never null: it starts empty and is only added to, so getBounds and writeToParcel can rely on
     * it.
     */
    private List<LatLng> polygon = new ArrayList<>();

    public WDTCustomAlert(JSONObject json) {
        identifier = json.optString("id", null);
        title = json.optString("title", null);
        headline = json.optString("headline", null);
        eventName = json.optString("eventName", null);
        name = json.optString("name", null);
        typeCode = json.optString("typeCode", null);
        description = json.optString("description", null);
        audioUrl = json.optString("audioUrl", null);
        expires = json.optLong("expires", 0L);
        try {
            // A missing key gives the red default, and text that Color.parseColor cannot read
            // throws and also ends at Color.RED.
            color = Color.parseColor(json.optString("color", "#ff0000"));
        } catch (IllegalArgumentException e) {
            color = Color.RED;
        }
        JSONArray points = json.optJSONArray("polygon");
        // A missing or non-array polygon makes points null, so the loop never runs and the area
        // stays empty.
        for (int i = 0; points != null && i < points.length(); i++) {
            JSONArray point = points.optJSONArray(i);
            // Points with fewer than two entries are skipped and entries past the second are
            // ignored; a non-numeric entry becomes NaN through optDouble.
            if (point != null && point.length() >= 2) {
                polygon.add(new LatLng(point.optDouble(0), point.optDouble(1)));
            }
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public String getHeadline() {
        return headline;
    }

    public String getEventName() {
        return eventName;
    }

    public String getName() {
        return name;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getDescription() {
        return description;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public WDTDate getExpirationDate() {
        // Converts seconds to milliseconds in long arithmetic, so 1781000000 becomes 1781000000000
        // without int overflow.
        return expires == 0L ? null : new WDTDate(expires * WDTDate.MILLIS_PER_SECOND, null);
    }

    /** The colour of the alert's area on the map. */
    public int getColor() {
        return color;
    }

    /** The corners of the alert's area; empty when it has none. */
    public List<LatLng> getPolygon() {
        return polygon;
    }

    /** The box around the alert's area, or null when it has none. */
    public LatLngBounds getBounds() {
        if (polygon.isEmpty()) {
            return null;
        }
        // Each bound starts at the opposite extreme, so the first corner sets all four; for the
        // sample polygon this gives south 35.1, north 35.4, west -97.2 and east -96.8.
        double south = 90, west = 180, north = -90, east = -180;
        for (LatLng p : polygon) {
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
            west = Math.min(west, p.longitude);
            east = Math.max(east, p.longitude);
        }
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, so any change to one must be
     * mirrored in the other.
     */
    protected WDTCustomAlert(Parcel in) {
        identifier = in.readString();
        title = in.readString();
        headline = in.readString();
        eventName = in.readString();
        name = in.readString();
        typeCode = in.readString();
        description = in.readString();
        audioUrl = in.readString();
        expires = in.readLong();
        color = in.readInt();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            polygon.add(new LatLng(in.readDouble(), in.readDouble()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(title);
        dest.writeString(headline);
        dest.writeString(eventName);
        dest.writeString(name);
        dest.writeString(typeCode);
        dest.writeString(description);
        dest.writeString(audioUrl);
        dest.writeLong(expires);
        dest.writeInt(color);
        // The corner count goes first so the parcel constructor knows how many latitude-longitude
        // pairs follow.
        dest.writeInt(polygon.size());
        for (LatLng p : polygon) {
            dest.writeDouble(p.latitude);
            dest.writeDouble(p.longitude);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WDTCustomAlert> CREATOR = new Creator<WDTCustomAlert>() {
        @Override
        public WDTCustomAlert createFromParcel(Parcel in) {
            return new WDTCustomAlert(in);
        }

        @Override
        public WDTCustomAlert[] newArray(int size) {
            return new WDTCustomAlert[size];
        }
    };
}
