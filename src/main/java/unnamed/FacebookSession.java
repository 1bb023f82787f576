package unnamed;

import android.app.Activity;
import android.content.Intent;

import java.util.Observable;

/**
 * Stand-in for the Facebook sign-in, which can't be had here: login() signs in at once, keeps
 * that in the app's preferences and tells the observers. No sign-in screen is opened, so no
 * activity result is awaited.
 */
public class FacebookSession extends Observable {

    private static final String LOGGED_IN_KEY = "facebookLoggedIn";

    private static FacebookSession instance;

    public static synchronized FacebookSession getInstance() {
        if (instance == null) {
            instance = new FacebookSession();
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return PrefsStore.getBoolean(LOGGED_IN_KEY);
    }

    /** Signs in; activity and permissions are those a real sign-in screen would take. */
    public void login(Activity activity, String[] permissions) {
        PrefsStore.putBoolean(true, LOGGED_IN_KEY);
        PrefsStore.save();
        setChanged();
        notifyObservers();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
