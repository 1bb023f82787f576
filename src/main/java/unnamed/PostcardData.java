/*
 * Fields are kept in the same plain form they take in JSON, so toString and the PushMessage
 * constructor mirror each other: toString writes each non-null field under its key, and the
 * constructor reads those keys back from the message's JSON text. Setters convert richer inputs on
 * the way in (a Number rounded to whole degrees, a WDTDate formatted as text). Getters derive
 * display values from the stored fields: the degree text, a drawable id looked up by name, and
 * titles built from whichever parts are present.
 */
package unnamed;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a postcard shows: place, temperature, conditions, caption and the station's images. Its
 * JSON (toString) is the "postcard" field of an uploaded weather report and the extra that takes
 * the postcard to the preview screen:
 * {"locationName", "locationRegion", "latitude", "longitude", "temperature", "conditionsSummary",
 * "conditionsDetail", "conditionIcon" (drawable name), "observationTime" (yyyy-MM-dd'T'HH:mm:ssZ),
 * "photoCredit", "caption", "mediaSource", "stationLogoURL", "brandingImageURL"}; absent values are
 * left out.
 */
public class PostcardData {

    private String locationName;
    private String locationRegion;
    /**
     * Written as the two keys latitude and longitude, and rebuilt only when both are present.
     */
    private LatLng position;
    /**
     * Null means no temperature; toString then leaves the key out.
     */
    private Integer temperature;
    private String conditionsSummary;
    private String conditionsDetail;
    // Name of the icon's drawable
    private String conditionIcon;
    /**
     * Already formatted text, so it goes into JSON unchanged.
     */
    private String observationTime;
    private String photoCredit;
    private String caption;
    private String mediaSource;
    private String stationLogoUrl;
    private String brandingImageUrl;

    public PostcardData() {
    }

    /**
     * The message is read through its JSON text, so nested values arrive as JSON objects and
     * arrays, not as PushMessages.
     */
    public PostcardData(PushMessage message) {
        try {
            JSONObject json = new JSONObject(message.toString());
            locationName = json.optString("locationName", null);
            locationRegion = json.optString("locationRegion", null);
            // With only one of the two keys, position stays null; a coordinate that cannot be read
            // as a number throws and is reported below.
            if (json.has("latitude") && json.has("longitude")) {
                position = new LatLng(json.getDouble("latitude"), json.getDouble("longitude"));
            }
            // A temperature that is not a number throws JSONException, which ends up as the
            // IllegalArgumentException below.
            temperature = json.has("temperature") ? json.getInt("temperature") : null;
            conditionsSummary = json.optString("conditionsSummary", null);
            conditionsDetail = json.optString("conditionsDetail", null);
            conditionIcon = json.optString("conditionIcon", null);
            observationTime = json.optString("observationTime", null);
            photoCredit = json.optString("photoCredit", null);
            caption = json.optString("caption", null);
            mediaSource = json.optString("mediaSource", null);
            stationLogoUrl = json.optString("stationLogoURL", null);
            brandingImageUrl = json.optString("brandingImageURL", null);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a postcard: " + message, e);
        }
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setLocationRegion(String locationRegion) {
        this.locationRegion = locationRegion;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public Integer getTemperature() {
        return temperature;
    }

    /** Kept in whole degrees, rounded. */
    public void setTemperature(Number temperature) {
        // Math.round rounds half up, so 71.5 gives 72 and 71.4 gives 71; the long result is then
        // narrowed to int.
        this.temperature = temperature != null ? (int) Math.round(temperature.doubleValue()) : null;
    }

    /** For example 72 gives "72°"; null without a temperature. */
    public String getTemperatureText() {
        return temperature != null ? temperature + "\u00B0" : null;
    }

    public void setConditionsSummary(String conditionsSummary) {
        this.conditionsSummary = conditionsSummary;
    }

    public void setConditionsDetail(String conditionsDetail) {
        this.conditionsDetail = conditionsDetail;
    }

    public String getConditionsText() {
        return conditionsSummary;
    }

    public void setConditionIcon(String iconName) {
        this.conditionIcon = iconName;
    }

    /** The drawable of the conditions icon, 0 without one. */
    public int getConditionIcon() {
        // getIdentifier returns 0 for a name with no drawable, so an unknown icon name also gives
        // 0.
        return conditionIcon != null ? ResourceUtil.getIdentifier(conditionIcon, "drawable") : 0;
    }

    public void setObservationTime(WDTDate observationTime) {
        // The Z pattern writes the zone as an offset such as +0000.
        this.observationTime = observationTime != null ? new DateFormatter("yyyy-MM-dd'T'HH:mm:ssZ").format(observationTime) : null;
    }

    public void setPhotoCredit(String photoCredit) {
        this.photoCredit = photoCredit;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setMediaSource(String mediaSource) {
        this.mediaSource = mediaSource;
    }

    public void setStationLogoUrl(String stationLogoUrl) {
        this.stationLogoUrl = stationLogoUrl;
    }

    public void setBrandingImageUrl(String brandingImageUrl) {
        this.brandingImageUrl = brandingImageUrl;
    }

    /**
     * The report's title from what is known, for example "Sunny, 72° in Fresno"; null when nothing
     * is.
     */
    public String getTitle() {
        // Each separator is added only when something comes before it, so a place alone gives
        // "Fresno" and a temperature with a place gives "72° in Fresno".
        StringBuilder title = new StringBuilder();
        if (StringUtil.isNotEmpty(getConditionsText())) {
            title.append(getConditionsText());
        }
        if (temperature != null) {
            title.append(title.length() > 0 ? ", " : "").append(getTemperatureText());
        }
        if (StringUtil.isNotEmpty(locationName)) {
            title.append(title.length() > 0 ? " in " : "").append(locationName);
        }
        return title.length() > 0 ? title.toString() : null;
    }

    /** "Greetings from" and the place, as the postcard says; null without a place. */
    public String getShareTitle() {
        // The greeting comes from the string resource, so its wording follows the device language.
        return StringUtil.isNotEmpty(locationName) ? ResourceUtil.getString(R.string.postcardGreeting) + " " + locationName : null;
    }

    /** The postcard as JSON. */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips null values, which is how absent fields are left out of the JSON.
            json.putOpt("locationName", locationName);
            json.putOpt("locationRegion", locationRegion);
            if (position != null) {
                // JSONObject.put throws for NaN or infinite doubles; that case reaches the
                // IllegalStateException below.
                json.put("latitude", position.latitude);
                json.put("longitude", position.longitude);
            }
            json.putOpt("temperature", temperature);
            json.putOpt("conditionsSummary", conditionsSummary);
            json.putOpt("conditionsDetail", conditionsDetail);
            json.putOpt("conditionIcon", conditionIcon);
            json.putOpt("observationTime", observationTime);
            json.putOpt("photoCredit", photoCredit);
            json.putOpt("caption", caption);
            json.putOpt("mediaSource", mediaSource);
            json.putOpt("stationLogoURL", stationLogoUrl);
            json.putOpt("brandingImageURL", brandingImageUrl);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
