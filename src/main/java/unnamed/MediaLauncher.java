/*
 * Opens a full-screen video viewer over a fragment. playMediaForScreen picks the post's video URL
 * for the screen size. playVideo records a "video" analytics event and pushes the viewer in a
 * back-stack transaction.
 */
package unnamed;

import android.support.v4.app.Fragment;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.whitelabel.fragments.mediaViewer.VideoViewerFragment;

public class MediaLauncher {

    public static void playMediaForScreen(BlogPost item, Fragment parent, PushMessage analytics) {
        // Get the video url
        int maxWidth = ConfigUtils.getScreenWidth();
        int maxHeight = ConfigUtils.getScreenHeight();
        // The screen width and height bound the variant that getVideoUrl returns.
        String url = item.getVideoUrl(new ImageSize(maxWidth, maxHeight));
        playVideo(url, parent, analytics);
    }

    public static void playVideo(String url, Fragment parent, PushMessage analytics) {
        // An empty URL opens nothing and sends no event.
        if (StringUtil.isNotEmpty(url)) {
            VideoViewerFragment video = new VideoViewerFragment();
            video.setVideoUrl(url);

            // tracking
            if (analytics != null) {
                EventTracker.getInstance().track("video", analytics, null);
            }

            // add the video viewer on top of the parent fragment
            android.support.v4.app.FragmentTransaction tr = parent.getActivity().getSupportFragmentManager().beginTransaction();
            // Four animations: enter and exit, then the pair used when Back pops this transaction.
            tr.setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left, R.anim.transition_to_right, R.anim.transition_from_left);
            tr.add(R.id.fullScreenLayout, video);
            tr.hide(parent);
            // Back reverses this transaction, removing the viewer and showing the parent again;
            // the back-stack entry is named by the parent's tag.
            tr.addToBackStack(parent.getTag());
            tr.commit();
        }
    }
}
