package unnamed;

/**
 * Holds the purchase handler, which takes the purchase screen's activity result.
 */
public class ActivityResultListenerRegistry {

    private static ActivityResultListenerRegistry instance;

    private final ActivityResultListener listener = new ActivityResultListener();

    public static synchronized ActivityResultListenerRegistry getInstance() {
        if (instance == null) {
            instance = new ActivityResultListenerRegistry();
        }
        return instance;
    }

    public ActivityResultListener getListener() {
        return listener;
    }
}
