package com.valteno.android.common.location;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTCustomAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AlertSummary;
import unnamed.AppInitializer;
import unnamed.CurrentConditions;
import unnamed.DayForecast;
import unnamed.FeedClient;
import unnamed.LocaleSettings;

/**
 * A weather location: a name and coordinates, and the feeds loaded for it. Observers are told
 * which feed changed with an {@link UpdateType}, always on the main thread.
 *
 * The feeds come from the feed server named by the config key feedServerUrl, one file per feed
 * under /locations/&lt;id&gt;/ (the id is the name in lower case with every run of other
 * characters than letters and digits made one "-", e.g. "Fresno, CA" is "fresno-ca"; the device's
 * location is "current"):
 * <pre>
 *   forecast.json       {"timeZone":"America/Los_Angeles", "locale":"en_US",
 *                        "current":{CurrentConditions}, "days":[{DayForecast with "hours"}],
 *                        "audioForecastUrl":"http://...", "audioForecastText":"..."}
 *   alerts.json         {"alerts":[{WDTAlert}], "lightningAlert":false, "lightningAlertTime":1781000000}
 *   custom_alerts.json  {"alerts":[{WDTCustomAlert}]}
 *   heavy_rain.json     {"alerts":[{WDTCustomAlert}]}
 *   tropical.json       {"alerts":[{WDTCustomAlert}]}
 *   lightning.json      {"alerts":[{WDTAlert}]}
 * </pre>
 * The fields of each object are described in its class. A getter answers what was loaded (null
 * before the first load) and starts a load when there is none yet or it is older than five
 * minutes; the request methods and refresh() load at once.
 */
public class WDTLocation extends Observable implements Parcelable {

    /** Which feed of a location changed. */
    public enum UpdateType {
        MEGAFEED, ALERT, CUSTOM_ALERTS, LIGHTNING, HEAVY_RAIN, TROPICAL_THREAT
    }

    private static final long STALE_MILLIS = 5 * WDTDate.TIME_UNIT;
    private static final ExecutorService loader = Executors.newCachedThreadPool();

    private final String id;
    private String name;
    private double latitude;
    private double longitude;
    private final String region;
    private final String assetId;
    private final boolean currentLocation;

    private Megafeed megafeed;
    private AlertFeed<WDTAlert> alerts;
    private AlertFeed<WDTCustomAlert> customAlerts;
    private AlertFeed<WDTCustomAlert> heavyRainAlerts;
    private AlertFeed<WDTCustomAlert> tropicalAlerts;
    private AlertFeed<WDTAlert> lightningStrikes;

    /** When each feed was last asked for; a feed that is absent here is loaded by its getter. */
    private final Map<UpdateType, Long> requested = new EnumMap<>(UpdateType.class);

    /** A location the user names at a position. */
    public WDTLocation(String name, LatLng position) {
        this(idFor(name), name, position.latitude, position.longitude, null, null, false);
    }

    /**
     * A location from {"id", "name", "latitude", "longitude", "region", "assetId"}; only name and
     * the coordinates are required, the id defaults to the one made from the name.
     */
    public WDTLocation(JSONObject json) {
        this(json.optString("id", idFor(json.optString("name", ""))), json.optString("name", ""),
                json.optDouble("latitude", 0), json.optDouble("longitude", 0),
                json.optString("region", null), json.optString("assetId", null), false);
    }

    WDTLocation(String id, String name, double latitude, double longitude, String region,
                String assetId, boolean currentLocation) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.region = region;
        this.assetId = assetId;
        this.currentLocation = currentLocation;
    }

    /** The id of a name: lower case, each run of other characters than a-z and 0-9 one "-". */
    public static String idFor(String name) {
        String id = name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
        return id.replaceAll("^-+|-+$", "");
    }

    /** The device location moves as the device does. */
    void moveTo(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** The device location takes the name of the place it is found at. */
    void rename(String name) {
        this.name = name;
    }

    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.putOpt("region", region);
            json.putOpt("assetId", assetId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The name, followed by the region when there is one. */
    public String getDisplayName() {
        return region != null && region.length() > 0 ? name + ", " + region : name;
    }

    public String getRegion() {
        return region;
    }

    public String getAssetId() {
        return assetId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /** True for the device's own location. */
    public boolean isCurrentLocation() {
        return currentLocation;
    }

    // Feeds
    // ---------------------------------------------------------------------------------------

    public Megafeed getMegafeed() {
        loadIfStale(UpdateType.MEGAFEED);
        return megafeed;
    }

    /** The audio forecast's address, or null. */
    public String getAudioForecast() {
        Megafeed feed = getMegafeed();
        return feed != null ? feed.getAudioForecastUrl() : null;
    }

    /** The current conditions, or null. */
    public CurrentConditions getObservations() {
        Megafeed feed = getMegafeed();
        return feed != null ? feed.getCurrentConditions() : null;
    }

    /** What the sidebar shows of the location: its current conditions' icon code; or null. */
    public AppInitializer getInitializer() {
        CurrentConditions conditions = getObservations();
        return conditions != null ? new AppInitializer(conditions.weatherCode) : null;
    }

    public AlertFeed<WDTAlert> getAlerts() {
        loadIfStale(UpdateType.ALERT);
        return alerts;
    }

    public AlertSummary getAlertSummary() {
        AlertFeed<WDTAlert> feed = getAlerts();
        return feed != null ? feed.summary : null;
    }

    public AlertFeed<WDTCustomAlert> getCustomAlerts() {
        loadIfStale(UpdateType.CUSTOM_ALERTS);
        return customAlerts;
    }

    public AlertFeed<WDTCustomAlert> getHeavyRainAlerts() {
        loadIfStale(UpdateType.HEAVY_RAIN);
        return heavyRainAlerts;
    }

    public AlertFeed<WDTCustomAlert> getTropicalAlerts() {
        loadIfStale(UpdateType.TROPICAL_THREAT);
        return tropicalAlerts;
    }

    public AlertFeed<WDTAlert> getLightningStrikes() {
        loadIfStale(UpdateType.LIGHTNING);
        return lightningStrikes;
    }

    public void requestMegafeed() {
        load(UpdateType.MEGAFEED);
    }

    public void requestAlerts() {
        load(UpdateType.ALERT);
    }

    public void requestCustomAlerts() {
        load(UpdateType.CUSTOM_ALERTS);
    }

    public void requestLightning() {
        load(UpdateType.LIGHTNING);
    }

    /** Loads every feed again. */
    public void refresh() {
        for (UpdateType type : UpdateType.values()) {
            load(type);
        }
    }

    /** Marks every feed out of date, so that its next getter loads it again. */
    public void reset() {
        requested.clear();
    }

    private void loadIfStale(UpdateType type) {
        Long last = requested.get(type);
        if (last == null || System.currentTimeMillis() - last > STALE_MILLIS) {
            load(type);
        }
    }

    private static String fileOf(UpdateType type) {
        switch (type) {
            case MEGAFEED:
                return "forecast.json";
            case ALERT:
                return "alerts.json";
            case CUSTOM_ALERTS:
                return "custom_alerts.json";
            case HEAVY_RAIN:
                return "heavy_rain.json";
            case TROPICAL_THREAT:
                return "tropical.json";
            default:
                return "lightning.json";
        }
    }

    /**
     * Fetches the feed on a background thread and, when it could be read, stores it and tells
     * the observers on the main thread. A missing or unreadable feed keeps what was there.
     */
    private void load(final UpdateType type) {
        requested.put(type, System.currentTimeMillis());
        final String url = FeedClient.url("/locations/" + id + "/" + fileOf(type));
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Object parsed;
                try {
                    JSONObject json = new JSONObject(FeedClient.read(url));
                    parsed = type == UpdateType.MEGAFEED ? new Megafeed(json)
                            : type == UpdateType.ALERT || type == UpdateType.LIGHTNING
                            ? AlertFeed.ofAlerts(json) : AlertFeed.ofCustomAlerts(json);
                } catch (Exception e) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        store(type, parsed);
                        setChanged();
                        notifyObservers(type);
                    }
                });
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void store(UpdateType type, Object parsed) {
        switch (type) {
            case MEGAFEED:
                megafeed = (Megafeed) parsed;
                break;
            case ALERT:
                alerts = (AlertFeed<WDTAlert>) parsed;
                break;
            case CUSTOM_ALERTS:
                customAlerts = (AlertFeed<WDTCustomAlert>) parsed;
                break;
            case HEAVY_RAIN:
                heavyRainAlerts = (AlertFeed<WDTCustomAlert>) parsed;
                break;
            case TROPICAL_THREAT:
                tropicalAlerts = (AlertFeed<WDTCustomAlert>) parsed;
                break;
            default:
                lightningStrikes = (AlertFeed<WDTAlert>) parsed;
                break;
        }
    }

    // Parcelable: a location travels as its values; one the registry knows comes back as itself.
    // ---------------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(region);
        dest.writeString(assetId);
        dest.writeInt(currentLocation ? 1 : 0);
    }

    public static final Creator<WDTLocation> CREATOR = new Creator<WDTLocation>() {
        @Override
        public WDTLocation createFromParcel(Parcel in) {
            WDTLocation read = new WDTLocation(in.readString(), in.readString(), in.readDouble(),
                    in.readDouble(), in.readString(), in.readString(), in.readInt() == 1);
            WDTLocation known = WDTLocationManager.getInstance().getLocation(read.getId());
            return known != null ? known : read;
        }

        @Override
        public WDTLocation[] newArray(int size) {
            return new WDTLocation[size];
        }
    };

    // Feed contents
    // ---------------------------------------------------------------------------------------

    /** The forecast feed: current conditions, days with their hours, and the audio forecast. */
    public static class Megafeed {

        private final LocaleSettings localeSettings;
        private final CurrentConditions currentConditions;
        private final SunTimes sunTimes;
        private final List<DayForecast> dailyForecasts = new ArrayList<>();
        private final String audioForecastUrl;
        private final String audioForecastText;

        Megafeed(JSONObject json) {
            localeSettings = new LocaleSettings(json);
            JSONObject current = json.optJSONObject("current");
            currentConditions = current != null
                    ? new CurrentConditions(current, localeSettings.getTimeZone()) : null;
            sunTimes = current != null ? new SunTimes(current, localeSettings) : null;
            JSONArray days = json.optJSONArray("days");
            if (days != null) {
                for (int i = 0; i < days.length(); i++) {
                    JSONObject day = days.optJSONObject(i);
                    if (day != null) {
                        dailyForecasts.add(new DayForecast(day, localeSettings.getTimeZone()));
                    }
                }
            }
            audioForecastUrl = json.optString("audioForecastUrl", null);
            audioForecastText = json.optString("audioForecastText", null);
        }

        public LocaleSettings getLocaleSettings() {
            return localeSettings;
        }

        public CurrentConditions getCurrentConditions() {
            return currentConditions;
        }

        public SunTimes getSunTimes() {
            return sunTimes;
        }

        public List<DayForecast> getDailyForecasts() {
            return dailyForecasts;
        }

        /** The day that holds date in the location's time zone, or null. */
        public DayForecast getDailyForecast(WDTDate date) {
            if (date == null) {
                return null;
            }
            WDTDate local = new WDTDate(date.getMillis(), localeSettings.getTimeZone());
            for (DayForecast day : dailyForecasts) {
                WDTDate dayDate = day.getDate();
                if (dayDate != null && dayDate.get(Calendar.YEAR) == local.get(Calendar.YEAR)
                        && dayDate.get(Calendar.DAY_OF_YEAR) == local.get(Calendar.DAY_OF_YEAR)) {
                    return day;
                }
            }
            return null;
        }

        public String getAudioForecastUrl() {
            return audioForecastUrl;
        }

        public String getAudioForecastText() {
            return audioForecastText;
        }
    }

    /** Sunrise and sunset of the current conditions, as dates. */
    public static class SunTimes {

        private final WDTDate sunrise;
        private final WDTDate sunset;

        SunTimes(JSONObject current, LocaleSettings localeSettings) {
            sunrise = WDTDate.parse(current.optString("sunrise", null), localeSettings.getTimeZone());
            sunset = WDTDate.parse(current.optString("sunset", null), localeSettings.getTimeZone());
        }

        public WDTDate getSunrise() {
            return sunrise;
        }

        public WDTDate getSunset() {
            return sunset;
        }
    }

    /**
     * One alert feed: its "alerts" list; the alerts feed also has its lightning flag and, made
     * from both, the location's alert summary.
     */
    public static class AlertFeed<T> {

        private final List<T> alerts = new ArrayList<>();
        private final boolean lightningAlert;
        private AlertSummary summary;
        private boolean pendingDisplay;
        // "lightningAlertTime": when the lightning alert was issued, in epoch seconds.
        private final long lightningAlertTime;

        private AlertFeed(JSONObject json) {
            lightningAlert = json.optBoolean("lightningAlert", false);
            lightningAlertTime = json.optLong("lightningAlertTime", 0L);
        }

        static AlertFeed<WDTAlert> ofAlerts(JSONObject json) throws Exception {
            AlertFeed<WDTAlert> feed = new AlertFeed<>(json);
            JSONArray items = json.optJSONArray("alerts");
            for (int i = 0; items != null && i < items.length(); i++) {
                feed.alerts.add(new WDTAlert(items.getJSONObject(i)));
            }
            feed.summary = new AlertSummary(feed.alerts.size() + (feed.lightningAlert ? 1 : 0));
            return feed;
        }

        static AlertFeed<WDTCustomAlert> ofCustomAlerts(JSONObject json) throws Exception {
            AlertFeed<WDTCustomAlert> feed = new AlertFeed<>(json);
            JSONArray items = json.optJSONArray("alerts");
            for (int i = 0; items != null && i < items.length(); i++) {
                feed.alerts.add(new WDTCustomAlert(items.getJSONObject(i)));
            }
            return feed;
        }

        public List<T> getAlerts() {
            return alerts;
        }

        public boolean hasLightningAlert() {
            return lightningAlert;
        }

        /** When the lightning alert was issued, or null when the feed doesn't say. */
        public WDTDate getLightningAlertTime() {
            return lightningAlertTime == 0L ? null : new WDTDate(lightningAlertTime * WDTDate.MILLIS_PER_SECOND, null);
        }

        /** Set when a pushed alert arrives before its list exists. */
        public void setPendingDisplay(boolean pendingDisplay) {
            this.pendingDisplay = pendingDisplay;
        }
    }
}
