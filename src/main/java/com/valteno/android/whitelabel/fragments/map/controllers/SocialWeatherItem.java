package com.valteno.android.whitelabel.fragments.map.controllers;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.model.LatLng;

import unnamed.ClusterItem;
import unnamed.MediaDetails;
import unnamed.MediaItem;
import unnamed.SocialWeatherData;
import unnamed.SocialWeatherSource;

/**
 * A viewer's report as a marker on the map and as an item of the photo viewer or video player.
 */
public class SocialWeatherItem implements ClusterItem, MediaItem {

    private final SocialWeatherData data;

    public SocialWeatherItem(SocialWeatherData data) {
        this.data = data;
    }

    /** A report can be shown with a place and a picture. */
    public static boolean isValid(SocialWeatherData data) {
        return data != null && data.getPosition() != null && data.getThumbnailUrl() != null;
    }

    @Override
    public LatLng getPosition() {
        return data.getPosition();
    }

    public String getTitle() {
        return data.getTitle();
    }

    public String getSubtitle() {
        return data.getAuthor();
    }

    public String getImageUrl() {
        return data.getThumbnailUrl();
    }

    public SocialWeatherSource getSource() {
        return new SocialWeatherSource(data.getVideoUrl() != null ? SocialWeatherSource.Type.VIDEO : SocialWeatherSource.Type.PHOTO);
    }

    /** The marker image of the report's kind. */
    public int getIconResId() {
        return getSource().getType() == SocialWeatherSource.Type.VIDEO ? R.drawable.map_report_video : R.drawable.map_report_photo;
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails.MediaType type = data.getVideoUrl() != null ? MediaDetails.MediaType.VIDEO : MediaDetails.MediaType.IMAGE;
        return new MediaDetails(type, data.getImageUrl(), data.getVideoUrl(), data.getTitle(), data.getAuthor(), data.getDate());
    }
}
