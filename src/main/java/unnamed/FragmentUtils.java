package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.valteno.android.whitelabel.fragments.mediaViewer.VideoViewerFragment;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaViewerFragment;

/**
 * Fragment helpers.
 */
public final class FragmentUtils {

    private FragmentUtils() {
    }

    /**
     * Puts the fragment into the container within the transaction: added when it is not yet,
     * otherwise shown again.
     */
    public static void addFragment(FragmentTransaction transaction, FragmentActivity activity, Fragment fragment,
                                   String tag, int containerId) {
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(containerId, fragment, tag);
        }
    }

    /**
     * Pops the top screen off the back stack, or every screen when all is true.
     */
    public static void popBackStack(FragmentActivity activity, boolean all) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (all) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            fm.popBackStack();
        }
    }

    /**
     * Closes the full-screen screens opened from the location list (its search and what that
     * opened): pops back past the entry "locationSearchFragmentTag"; at once when immediate.
     */
    public static void closeFullScreen(FragmentActivity activity, boolean immediate) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (immediate) {
            fm.popBackStackImmediate("locationSearchFragmentTag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            fm.popBackStack("locationSearchFragmentTag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public static Fragment findFragment(FragmentActivity activity, int id) {
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    /** The fragment's child fragment of that tag. */
    public static Fragment findByTag(Fragment parent, String tag) {
        return parent.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Removes a child fragment of the parent; a null child is ignored. */
    public static void detachFragment(Fragment parent, Fragment child) {
        if (child != null && child.isAdded()) {
            parent.getChildFragmentManager().beginTransaction().remove(child).commitAllowingStateLoss();
        }
    }

    /** Added to a live activity and not hidden. */
    public static boolean isActive(Fragment fragment) {
        return fragment.isAdded() && !fragment.isHidden() && !fragment.isRemoving()
                && fragment.getActivity() != null && !fragment.getActivity().isFinishing();
    }

    /** Added to an activity. */
    public static boolean isFragmentAdded(Fragment fragment) {
        return fragment.isAdded() && fragment.getActivity() != null;
    }

    /** Added, with its view made. */
    public static boolean isFragmentReady(Fragment fragment) {
        return fragment.isAdded() && fragment.getView() != null;
    }

    /**
     * A new fragment of the app named by its middle part, e.g. "Video" for WHTVideoFragment.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T createFragment(String name) {
        return (T) FragmentFactory.createInstance(String.format("WHT%sFragment", name));
    }

    public static VideoViewerFragment createVideoViewerFragment() {
        return new VideoViewerFragment();
    }

    public static WHTMediaViewerFragment createMediaViewerFragment() {
        return new WHTMediaViewerFragment();
    }
}
