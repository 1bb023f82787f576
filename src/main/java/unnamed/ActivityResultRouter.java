package unnamed;

import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.Observable;

/**
 * Passes the main activity's results to the registered Twitter login button, and keeps the
 * Twitter login state: a session handed to the button's callback logs in (kept in the app's
 * preferences) and the observers are told.
 */
public class ActivityResultRouter extends Observable {

    private static final String LOGGED_IN_KEY = "twitterLoggedIn";

    private static ActivityResultRouter instance;

    private TwitterLoginButton loginButton;

    public static synchronized ActivityResultRouter getInstance() {
        if (instance == null) {
            instance = new ActivityResultRouter();
        }
        return instance;
    }

    public void register(TwitterLoginButton button) {
        loginButton = button;
        button.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(TwitterSession session) {
                PrefsStore.putBoolean(true, LOGGED_IN_KEY);
                PrefsStore.save();
                setChanged();
                notifyObservers(session);
            }
        });
    }

    public boolean isLoggedIn() {
        return PrefsStore.getBoolean(LOGGED_IN_KEY);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (loginButton != null) {
            loginButton.onActivityResult(requestCode, resultCode, data);
        }
    }
}
