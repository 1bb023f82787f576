package com.valteno.android.pushlib;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One push alert as the push service delivers it: string extras of an intent.
 * <pre>
 *   alertType    WWA (watch/warning), LIGHTNING, CUSTOM or MEDIA
 *   locationId   id of the saved location the alert is for (none for a media alert)
 *   alertId      id of the alert in the location's feed
 *   customKey    for CUSTOM: CUSTOM_ALERT_WEATHEROPS, HEAVY_RAIN or TROPICAL_THREAT
 *   mediaId      for MEDIA: id of the media alert
 *   message      the text shown in the notification
 * </pre>
 */
public class WDTPushAlert implements Parcelable {

    public enum AlertType {
        WWA, LIGHTNING, CUSTOM, MEDIA
    }

    private AlertType alertType;
    private String locationId;
    private String alertId;
    private String customKey;
    private String mediaId;
    private String message;

    /**
     * Reads the extras; an unknown or missing alertType gives an IllegalArgumentException.
     */
    public WDTPushAlert(Bundle extras) {
        alertType = AlertType.valueOf(extras.getString("alertType"));
        locationId = extras.getString("locationId");
        alertId = extras.getString("alertId");
        customKey = extras.getString("customKey");
        mediaId = extras.getString("mediaId");
        message = extras.getString("message");
    }

    private WDTPushAlert(Parcel in) {
        alertType = AlertType.valueOf(in.readString());
        locationId = in.readString();
        alertId = in.readString();
        customKey = in.readString();
        mediaId = in.readString();
        message = in.readString();
    }

    public AlertType getAlertType() {
        return alertType;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getAlertId() {
        return alertId;
    }

    public String getCustomKey() {
        return customKey;
    }

    public String getMessage() {
        return message;
    }

    /**
     * A media alert, or any alert that names a media item.
     */
    public boolean hasMedia() {
        return alertType == AlertType.MEDIA || mediaId != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(alertType.name());
        out.writeString(locationId);
        out.writeString(alertId);
        out.writeString(customKey);
        out.writeString(mediaId);
        out.writeString(message);
    }

    public static final Creator<WDTPushAlert> CREATOR = new Creator<WDTPushAlert>() {
        @Override
        public WDTPushAlert createFromParcel(Parcel in) {
            return new WDTPushAlert(in);
        }

        @Override
        public WDTPushAlert[] newArray(int size) {
            return new WDTPushAlert[size];
        }
    };
}
