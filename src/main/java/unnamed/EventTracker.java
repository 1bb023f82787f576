package unnamed;

import android.util.Log;

/**
 * Analytics events. The analytics service is not here, so every event is only recorded on this
 * device (the log, tag "EventTracker").
 */
public final class EventTracker {

    /** Kinds of shared media. */
    public enum EventType {
        POSTCARD,
        REPORT
    }

    private static final String TAG = "EventTracker";
    private static EventTracker instance;

    private EventTracker() {
    }

    public static synchronized EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    /** A named event of a screen, e.g. "appear". */
    public void trackEvent(String event) {
        record(event, null, null);
    }

    /** A feature's config, as loaded. */
    public void track(PushMessage config) {
        record("config", config, null);
    }

    /** A named event with the feature's analytics message and, optionally, event data. */
    public void track(String event, PushMessage analytics, PushMessage data) {
        record(event, analytics, data);
    }

    /** A share of media of the given type. */
    public static void track(EventType type, Object media, PushMessage analytics) {
        getInstance().record("share " + type.name().toLowerCase(), analytics, media);
    }

    /** A named change to media being made, e.g. "caption_changed". */
    public static void logEvent(String event, Object media, PushMessage analytics) {
        getInstance().record(event, analytics, media);
    }

    private void record(String event, Object analytics, Object data) {
        StringBuilder line = new StringBuilder(event);
        if (analytics != null) {
            line.append(' ').append(analytics);
        }
        if (data != null) {
            line.append(' ').append(data);
        }
        Log.i(TAG, line.toString());
    }
}
