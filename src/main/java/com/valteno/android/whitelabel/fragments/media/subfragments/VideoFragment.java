/*
 * Shows live video entries from a VideoSource in one of three layouts: a ListView of URLs through
 * the inner VideoAdapter, or a single preview image in a block or horizontal-scroll container.
 * bindItem has to run first, since onCreateView and setupAdapter read videoSource. Selecting an
 * item opens VideoViewerFragment over the hidden parent and may track an analytics event from the
 * section config; a header click opens a new WHTMediaFragment. Preview images come from a named
 * drawable resource, with a grey fallback.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.whitelabel.fragments.media.MediaSectionFragment;
import com.valteno.android.whitelabel.fragments.media.WHTMediaFragment;
import com.valteno.android.whitelabel.fragments.mediaViewer.VideoViewerFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.EventTracker;
import unnamed.DebugLog;
import unnamed.PushMessage;
import unnamed.PushMessageUtils;
import unnamed.ResourceUtil;
import unnamed.VideoSource;

/**
 * Media section showing live video entries.
 */
public class VideoFragment extends MediaSectionFragment {

	/**
	 * Assigned by bindItem; it is also passed to createListView in onCreateView.
	 */
	private VideoSource videoSource;

	private ListView videoListView;
    /**
     * Shared by CUSTOM_BLOCK and CUSTOM_HORIZONTALSCROLL, whose layouts both use the contentLayout
     * id.
     */
    private LinearLayout blockLayout;
	private VideoAdapter adapter;
	@Override
	public View onCreateView(LayoutInflater li, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = null;

		switch (getDisplayType()) {
            case ADAPTER:
                rootView = li.inflate(R.layout.fragment_media_video_details_list, container, false);
                videoListView = super.createListView(R.id.videoListView, rootView, videoSource);
                videoListView.setOnItemClickListener(offsetItemClickListener);

                // Outside a full data set the list shows at most one item, so no divider is needed
                if (!isDataSet()) {
                    videoListView.setDividerHeight(0);
                }
                break;
            case CUSTOM_BLOCK:
                rootView = li.inflate(R.layout.fragment_media_video_block, container, false);
                blockLayout = (LinearLayout) rootView.findViewById(R.id.contentLayout);
			break;
            case CUSTOM_HORIZONTALSCROLL:
                rootView = li.inflate(R.layout.fragment_media_video_horizontalscroll, container, false);
                blockLayout = (LinearLayout) rootView.findViewById(R.id.contentLayout);
            break;
		}

		if (rootView == null) {
			throw new RuntimeException("Layout not defined for WHTVideoFragment");
		}

		bindSectionViews(rootView);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, but an adapter is built only once per list view. If the URL list
		// was null, no adapter is set and the next resume tries again.
		setupAdapter();
	}

	private void setupAdapter() {
		// The && keeps videoListView, null outside ADAPTER mode, from being read.
		if (getDisplayType() == DisplayType.ADAPTER && videoListView.getAdapter() == null) {
			ArrayList<String> videoUrls = videoSource.getVideoUrls();
			if (videoUrls != null) {
				adapter = new VideoAdapter(this, R.layout.listitem_video, videoUrls);
				videoListView.setAdapter(adapter);
			}
		}
	}

	@Override
	public void bindItem(Object dataSource, String title, String key) {
		// dataSource must be a VideoSource, or the cast throws ClassCastException.
		videoSource = ((VideoSource) dataSource);

		setupSection(title, key, videoSource);
	}

	@Override
	protected void onHeaderClicked() {
		// Builds a media fragment with the parent's config and listener and with tracking off,
		// then adds it to fullScreenLayout on the back stack, so Back removes it again.
		WHTMediaFragment newFragment = new WHTMediaFragment();

		newFragment.setConfig(parentFragment.getMediaConfig());
		newFragment.setListener(parentFragment.getListener());
		newFragment.disableTracking();

		// Execute the transaction
		getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left,
                                     R.anim.transition_to_right, R.anim.transition_from_left)
                .add(R.id.fullScreenLayout, newFragment)
                .addToBackStack("test")
                .commit();
	}

	@Override
	protected void onItemSelected(int itemIndex) {
		// Open the selected video in the viewer
		String videoUrl = videoSource.getVideoUrls().get(itemIndex);
		// A null or empty URL is logged and the selection ignored; an index past the end of the
		// list throws in get above.
		if (videoUrl == null || videoUrl.equals("")) {
			DebugLog.log("No video url");
			return;
		}

		final VideoViewerFragment viewerFragment = new VideoViewerFragment();
		viewerFragment.setVideoUrl(videoUrl);

		// Only tracked when the section config has a nested "analytics" message, sent under the
		// event name "video".
		if (sectionConfig != null) {
			PushMessage analyticsEvent = PushMessageUtils.getNestedMessage(sectionConfig, "analytics");
			if (analyticsEvent != null) {
				EventTracker.getInstance().track("video", analyticsEvent, null);
			}
		}

		// The parent is hidden, not removed, so popping this back-stack entry removes the viewer
		// and shows the parent again.
		// Execute the transaction
        getActivity().getSupportFragmentManager()
		        .beginTransaction()
		        .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left,
				        R.anim.transition_to_right, R.anim.transition_from_left)
		        .add(R.id.fullScreenLayout, viewerFragment)
		        .hide(parentFragment)
		        .addToBackStack("test")
		        .commit();
	}

	@Override
	public View.OnClickListener getHeaderClickListener() {
		return null;
	}

    @Override
    protected void refreshCustomBlockLayout(List<?> items) {
        // The inflater comes from the activity, so nothing is done while detached.
        if (this.getActivity() == null) {
            return;
        }

        // clear block layout
        blockLayout.removeAllViews();

        // check if the received items have content
        if (items != null && items.size() > 0) {
            final LayoutInflater inflater = this.getActivity().getLayoutInflater();
            this.blockLayout.removeAllViews();

            final View listItemView = inflater.inflate(R.layout.listitem_video_block, this.blockLayout, false);
            final ImageView videoImageView = (ImageView)listItemView.findViewById(R.id.videoImageView);
            // The preview fills the parent's height less 150 pixels; for example, a parent 1000 px
            // high gives an 850 px image.
            videoImageView.getLayoutParams().height = parentFragment.getView().getHeight() - 150;

            loadPreview(videoImageView);
            this.blockLayout.addView(listItemView);
        }
        else {
            final TextView messageView = new TextView(this.getActivity());
            messageView.setText("No data");
            this.blockLayout.addView(messageView);
        }
    }

    /**
     * Looks the drawable up by name; when no id is found, a mid-grey rgb(128,128,128) background
     * is set instead.
     */
    private void loadPreview(ImageView imageView) {
        Integer resId = ResourceUtil.getResourceId("live_video_preview");
        if (resId != null) {
            imageView.setImageResource(resId);
        }
        else {
            imageView.setBackgroundColor(Color.rgb(128,128,128));
        }
    }

    /**
     * Backed by the list of video URLs, though each row shows only the fixed title "Live Video"
     * and a preview. The fragment is held weakly, so getCount reports 0 once it is gone.
     */
    private static class VideoAdapter extends ArrayAdapter<String> {
		private WeakReference<VideoFragment> fragmentRef;

		int itemLayout = 0;
		LayoutInflater inflater;
		public VideoAdapter(VideoFragment fragment, int textViewResourceId, List<String> objects) {
			super(fragment.getActivity(), textViewResourceId, objects);
			fragmentRef = new WeakReference<>(fragment);
			inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemLayout = textViewResourceId;
		}

		@Override
		public int getCount() {
			VideoFragment fragment = fragmentRef.get();
			if (fragment == null) return 0;

			// If this section is being used as a supplemental data set we only want the first entry in the list
			int videoCount = super.getCount();
			if (!fragment.isDataSet()) {
				// Example: 4 URLs outside a data set give a count of 1; 0 stays 0.
				videoCount = videoCount > 1 ? 1 : videoCount;
			}
			return videoCount;
		} 
		
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			if (view == null) {
				// Add new view to be recycled into list
				viewHolder = new ViewHolder();

				view = this.inflater.inflate(itemLayout, viewGroup, false);
				viewHolder.imageView = (ImageView)view.findViewById(R.id.videoImageView);
				viewHolder.titleView = (TextView)view.findViewById(R.id.titleView);

				view.setTag(viewHolder);
			} else {
				// Reuse previously created view from list
				viewHolder = (ViewHolder)view.getTag();

				// Clear the previous image before the preview is loaded again
				viewHolder.imageView.setImageBitmap(null);
			}

			// Update the holder position
			viewHolder.position = position;
			final ImageView videoImageView = viewHolder.imageView;

			viewHolder.titleView.setText("Live Video");

			// Tagged with the row position so the image view can be matched to its row later.
			videoImageView.setTag(position);

			VideoFragment fragment = fragmentRef.get();
			if (fragment != null) {
				// If the fragment is gone, a recycled row keeps the cleared image.
				fragment.loadPreview(videoImageView);
			}

			return view;
		}
		private static class ViewHolder {
			ImageView imageView;
			TextView titleView;
			/**
			 * Stays -1 until getView first assigns a position.
			 */
			int position = -1;
		}
	}
}
