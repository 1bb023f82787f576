/*
 * Shows one item at a time from a media list, with the image loaded by Picasso and a caption
 * giving the title, date and position. Swipes step through the list with wraparound, and taps
 * toggle the caption. For video or animated items, a fading-in play button opens
 * VideoViewerFragment on top. Items come from a MediaSource if one is set, otherwise from a plain
 * list. The source and the starting index must be set before onCreateView, because it renders the
 * current item at once. Subclasses may override getLayoutId, but the layout must contain every
 * view id looked up here.
 */
package com.valteno.android.whitelabel.fragments.mediaViewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import unnamed.DebugLog;
import unnamed.MediaDetails;
import unnamed.MediaItem;
import unnamed.MediaSource;
import unnamed.PushMessage;

public class WHTMediaViewerFragment extends Fragment {

	/**
	 * Durations in milliseconds: the slide between items and the play-button fade.
	 */
	private static int transitionDuration = 300;
	private static int fadeDuration = 500;

	public static String MEDIA_VIEWER_TAG = "mediaViewer";

	protected ImageView imageView;
	protected ImageButton playButton;
	protected PushMessage mediaCallback;

	private TextView titleView;
    private View outerView;
	private ProgressBar progressBar;
	private MediaSource mediaSource;
	private List<MediaItem> mediaItems;

	/**
	 * Taps call toggleTitle while titleHidden is false. Otherwise they re-fade the play button,
	 * but only when the current item is playable.
	 */
	private SwipeDetector.SwipeListener swipeListener = new SwipeDetector.SwipeListener() {
		@Override
		public void onTap() {
			if (!titleHidden) {
				toggleTitle();
			} else {
				if (mediaReady) {
					fadeInPlayButton();
				}
			}
		}

		@Override
		public void onSwipeLeft() {
			showNext();
		}

		@Override
		public void onSwipeRight() {
			showPrevious();
		}
	};
	/**
	 * Index into whichever list getItem reads, and kept within 0..count-1 by the wraparound in
	 * showNext and showPrevious.
	 */
	protected int currentIndex = 0;
	private boolean titleHidden = false;
	private boolean mediaReady = false;


	public void setMediaSource(MediaSource source) {
		this.mediaSource = source;
	}

	public void setMediaItems(List<MediaItem> items) {
		this.mediaItems = items;
	}

	public void setCurrentIndex(int index) {
		this.currentIndex = index;
	}

	public void setMediaCallback(PushMessage callback) {
		this.mediaCallback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View mainView = inflater.inflate(getLayoutId(), parent, false);

		outerView = mainView.findViewById(R.id.imageOuterView);
		imageView = (ImageView) mainView.findViewById(R.id.imageView);
		new SwipeDetector(imageView, swipeListener);

		titleView = (TextView) mainView.findViewById(R.id.title);
		playButton = (ImageButton) mainView.findViewById(R.id.playButton);
		progressBar = (ProgressBar) mainView.findViewById(R.id.progressBar);

		playButton.setOnClickListener(playClickListener);

		showCurrentMedia();

		return mainView;
	}

	protected int getLayoutId() {
		return R.layout.fragment_media_viewer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private MediaDetails getMediaDetails(int index) {
		MediaItem item = getItem(index);
		return item.getDetails();
	}

	/**
	 * mediaSource takes precedence over mediaItems. With neither set it returns null, and
	 * getMediaDetails then fails on getDetails, so one of the two must be supplied.
	 */
	private MediaItem getItem(int index) {
		MediaItem item = null;
		if (mediaSource != null) {
			item = mediaSource.getItems().get(index);
		} else if (mediaItems != null) {
			item = mediaItems.get(index);
		}
		return item;
	}

	private int getItemCount() {
		int count = 0;
		if (mediaSource != null) {
			count = mediaSource.getItems().size();
		} else if (mediaItems != null) {
			count = mediaItems.size();
		}
		return count;
	}

	/**
	 * INVISIBLE rather than GONE keeps the caption's space in the layout, so the image does not
	 * shift.
	 */
	private void toggleTitle() {
		boolean willHide = titleView.getVisibility() == View.VISIBLE;
		final int desiredVisibility = willHide ? View.INVISIBLE : View.VISIBLE;

		titleView.setVisibility(desiredVisibility);
	}

	protected boolean isVideo() {
		return getMediaDetails(currentIndex).getType() == MediaDetails.MediaType.VIDEO;
	}

	protected boolean isAnimatedImage() {
		return getMediaDetails(currentIndex).getType() == MediaDetails.MediaType.ANIMATED_IMAGE;
	}

	/**
	 * Resets the play button and hides the image until Picasso reports success. For video items,
	 * the video URL is the one handed to Picasso. If loading fails, the spinner stays visible and
	 * the image stays hidden.
	 */
	private void showCurrentMedia() {
		mediaReady = false;
		playButton.setTag(null);
		playButton.setVisibility(View.INVISIBLE);

		imageView.setVisibility(View.INVISIBLE);
		MediaDetails details = getMediaDetails(currentIndex);
		String urlToShow = null;
		if (isVideo()) {
			urlToShow = details.getVideoUrl();
		} else {
			urlToShow = details.getImageUrl();
		}
		DebugLog.log("cj image url: " + urlToShow);

		if ( urlToShow != null) {
			progressBar.setVisibility(View.VISIBLE);

			Picasso.with(getActivity()).load(urlToShow)
					.into(imageView, new Callback() {
						@Override
						public void onSuccess() {
							imageView.setAdjustViewBounds(true);
							imageView.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onError() {
						}
					});
		}

		String title = details.getTitle();
		if (title == null) {
			title = "";
		}

		// Builds the caption lines: the label joined by " at " to a date formatted as "MMM d,
		// yyyy, h:mm a". The position is one-based: index 0 of 5 items reads "1 of 5".
		String dateStr = details.label + " at " + DateFormat.format("MMM d, yyyy, h:mm a", details.date.getDate()).toString();
		String count = (currentIndex + 1) + " of " + getItemCount();
		String info = title + System.getProperty("line.separator") + dateStr + System.getProperty("line.separator") + count;
		titleView.setText(info);

		// Only video or animated items get a tag and mediaReady. The tag holds the item's link,
		// which playClickListener opens, not the URL loaded into the image.
		mediaReady = false;
		if (isVideo() || isAnimatedImage()) {
			playButton.setTag(details.getLink());
			mediaReady = true;
		}
		if (mediaReady) {
			fadeInPlayButton();
		}
	}

	/**
	 * Wraps past the end: with 5 items, index 4 advances to 5 and resets to 0. The item under the
	 * slide animation is then re-rendered.
	 */
	private void showNext() {
		currentIndex++;

		// wrap
		if (currentIndex >= getItemCount()) {
			currentIndex = 0;
		}

		// animate
		final Animation animation = AnimationUtils.loadAnimation(outerView.getContext(), R.anim.transition_from_right);
		animation.setDuration(transitionDuration);

		outerView.startAnimation(animation);

		showCurrentMedia();
	}

	/**
	 * Wraps before the start: with 5 items, index 0 steps to -1 and becomes 4.
	 */
	private void showPrevious() {
		currentIndex--;

		// wrap
		if (currentIndex < 0) {
			currentIndex = getItemCount() - 1;
		}

		// animate
		final Animation animation = AnimationUtils.loadAnimation(outerView.getContext(), R.anim.transition_from_left);
		animation.setDuration(transitionDuration);

		outerView.startAnimation(animation);

		showCurrentMedia();
	}

	private void fadeInPlayButton() {
		final Animation animation = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.fadein_image);
		animation.setDuration(fadeDuration);
		playButton.startAnimation(animation);
		playButton.setVisibility(View.VISIBLE);

	}
    /**
     * Adds VideoViewerFragment into fullScreenLayout and hides this gallery in the same back-stack
     * transaction. Popping it, as the video does on completion, shows the gallery again with the
     * reverse slide. A button with no tag only logs.
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == playButton) {
                if ( v.getTag() != null) {
                    String url = v.getTag().toString();

                    VideoViewerFragment fragment = new VideoViewerFragment();
                    fragment.setVideoUrl(url);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left,
                                    R.anim.transition_to_right, R.anim.transition_from_left)
                            .add(R.id.fullScreenLayout, fragment)
                            .hide(WHTMediaViewerFragment.this)
                            .addToBackStack(null)
                            .commit();
                } else {
                    DebugLog.log("Error in the feed, could not get url for the record.");
                }
            }
        }
    };

}
