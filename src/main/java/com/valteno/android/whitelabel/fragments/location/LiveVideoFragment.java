/*
 * Shows a thumbnail for one video taken from a feed, and opens that video in a full-screen viewer
 * when the thumbnail is tapped. newInstance stores the feed URL and the analytics message as
 * strings in the argument bundle, and onCreate rebuilds the feed and parses the analytics from
 * them. onActivityCreated registers an observer on the feed and binds the thumbnail click.
 * onResume then refreshes the feed, so each resume can deliver a fresh list to the observer. The
 * observer stores the first post's video URL and loads its thumbnail; until then a tap does
 * nothing, because videoUrl is still null.
 */
package com.valteno.android.whitelabel.fragments.location;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.go.abclocal.kfsn.android.weather.R;
import com.squareup.picasso.Picasso;
import com.valteno.android.whitelabel.fragments.mediaViewer.VideoViewerFragment;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import unnamed.PushMessage;
import unnamed.EventTracker;
import unnamed.BlogPost;
import unnamed.ImageSize;
import unnamed.BlogFeed;
import unnamed.ConfigUtils;
import unnamed.FragmentUtils;
import unnamed.PushMessageUtils;

public class LiveVideoFragment extends Fragment {
    private BlogFeed videoFeed;
    /**
     * Null until the feed delivers a post, and openVideo checks it, so taps before the first
     * update are ignored.
     */
    private String videoUrl;
    private ImageView thumbnailView;
    /**
     * openVideo tracks a "video" event only when this is non-null.
     */
    private PushMessage analytics;

    /**
     * Values go into the argument bundle so they survive recreation of the fragment. A null
     * argument leaves its key out, so onCreate reads null for it. The analytics message is written
     * with toString and read back with PushMessageUtils.parse, so those two formats must match.
     */
    public static LiveVideoFragment newInstance(String videoUrl, PushMessage analytics) {

        LiveVideoFragment fragment = new LiveVideoFragment();

        Bundle args = new Bundle();

        if(videoUrl!=null) {
            args.putString("url", videoUrl);
        }
        if(analytics!=null) {
            args.putString("analytics", analytics.toString());
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // This local shadows the field: it is the feed address, not the playable URL, and the
        // field is set only by the feed observer.
        String videoUrl = args.getString("url");
        videoFeed = new BlogFeed(videoUrl);

        analytics = PushMessageUtils.parse(args.getString("analytics"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_live_video, container, false);

        thumbnailView = (ImageView)v.findViewById(R.id.videoThumbnail);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        observeVideoFeed();

        bindThumbnailClick();
    }

    private void observeVideoFeed() {

        // The anonymous observer refers to this fragment, so the feed keeps it reachable while
        // registered.
        videoFeed.addObserver(new Observer() {

            @Override
            public void update(Observable observable, Object o) {

                ArrayList<BlogPost> videoUpdates;
                // The feed is expected to pass an ArrayList of BlogPost; any other type throws
                // ClassCastException on this cast.
                videoUpdates = (ArrayList<BlogPost>) o;

                // A failed or empty fetch, or one that arrives after the fragment has left its
                // activity, changes nothing.
                if (videoUpdates == null || videoUpdates.isEmpty()
                        || !FragmentUtils.isFragmentAdded(LiveVideoFragment.this)) {
                    return;
                }

                // Only expecting one video
                BlogPost post = videoUpdates.get(0);

                int width = ConfigUtils.getScreenWidth();
                int height = ConfigUtils.getScreenHeight();
                // The screen size bounds the chosen video variant; for example, a 1080 by 1920
                // screen gives ImageSize(1080, 1920).
                ImageSize maxSize = new ImageSize(width, height);

                videoUrl = post.getVideoUrl(maxSize);
                showThumbnail(post);
            }
        });
    }

    private void bindThumbnailClick() {
        if(thumbnailView!=null) {
            thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openVideo();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing on every resume lets the observer pick up a changed video after the user
        // returns.
        if(videoFeed!=null) {
            videoFeed.refresh(true);
        }
    }

    private void showThumbnail(BlogPost post) {

        // Requested at 250 by 141, close to 16:9. Picasso then resizes and centre-crops to the
        // same size, so a source with another aspect ratio is cropped rather than stretched.
        String thumbUrl = post.getThumbnailUrl(new ImageSize(250f, 141f));
        Picasso.with(getActivity())
                .load(thumbUrl)
                .resize(250, 141)
                .centerCrop()
                .into(thumbnailView);
    }

    private void openVideo() {

        if(videoUrl!=null) {

            // The viewer is added over fullScreenLayout and put on the back stack, so Back removes
            // it and shows this fragment again.
            VideoViewerFragment videoViewerFragment = new VideoViewerFragment();
            videoViewerFragment.setVideoUrl(videoUrl);

            if (analytics != null) {
                EventTracker.getInstance().track("video", analytics, null);
            }

            // Animate in video frag
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.transition_from_right,
                            R.anim.transition_to_left,
                            R.anim.transition_to_right,
                            R.anim.transition_from_left)
                    .add(R.id.fullScreenLayout, videoViewerFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }
}
