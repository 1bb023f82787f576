package unnamed;

import android.support.v4.app.Fragment;

import java.util.Observable;
import java.util.Observer;

/**
 * Tells a fragment's listener of login state changes, only while the fragment is added.
 */
public class LoginStateHelper {

    /** Told of a change of the observed login state. */
    public interface LoginStateListener {
        void onStateChanged(Observable observable, Object data);
    }

    private final Fragment fragment;

    public LoginStateHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    public void observe(Observable loginState, final LoginStateListener listener) {
        loginState.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (fragment.isAdded()) {
                    listener.onStateChanged(observable, data);
                }
            }
        });
    }
}
