package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.whitelabel.WHTMainActivity;

/**
 * Base of the main screen's interfaces (tabs, sidebar): shows the features of the main screen and
 * takes what the features and the main activity hand it.
 */
public abstract class InterfaceFragment extends Fragment implements MediaListener {

    /**
     * The main screen of the hosting activity, or null while it has none.
     */
    public MainScreen getMainScreen() {
        return getActivity() instanceof WHTMainActivity ? ((WHTMainActivity) getActivity()).getScreen() : null;
    }

    /** Called when the hosting activity has a new main screen. */
    public abstract void onMainScreenChanged(MainScreen mainScreen);

    public abstract void selectMenuIndex(int menuIndex);

    /** Shows a push alert for the location (null for a media alert). */
    public abstract void onPushAlertReceived(WDTPushAlert alert, WDTLocation location);

    /** The activity's saved state, once it is created. */
    public void onPostCreate(Bundle savedInstanceState) {
    }

    /** Returns true when the key was used. */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /** Returns true when back was used. */
    public boolean handleBackPressed() {
        return false;
    }

    /** Makes the view swallow every touch. */
    public void blockTouch(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public void unblockTouch(View view) {
        view.setOnTouchListener(null);
    }

    public boolean usesTabs() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return !usesTabs();
    }

    @Override
    public boolean isActive() {
        return FragmentUtils.isActive(this);
    }

    @Override
    public void onBadgeCountChanged(MediaFragment fragment, int badgeCount) {
    }

    public void fadeOut(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    public void fadeIn(View view) {
        view.setVisibility(View.VISIBLE);
    }
}
