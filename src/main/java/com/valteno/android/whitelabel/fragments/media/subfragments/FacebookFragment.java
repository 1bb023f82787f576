/*
 * Shows a Facebook feed in one of three forms. It can be a list, backed by FacebookAdapter, or
 * post views built by addPostView into contentLayout: up to three full-width views in a block, or
 * up to five fixed-width views in a horizontal scroll. A login button is shown only while the
 * shared FacebookSession is logged out. When it is pressed, sessionObserver is registered so that
 * a later login runs setupLoginButton again and hides the button. The observer is removed in
 * onDestroyView. Picking a post opens its URL in a WHTSimpleWebFragment, and clicking the header
 * opens a full-screen WHTMediaFragment.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.go.abclocal.kfsn.android.weather.R;
import com.squareup.picasso.Picasso;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.whitelabel.application.WHTApplication;
import com.valteno.android.whitelabel.fragments.media.WHTMediaFragment;
import com.valteno.android.whitelabel.fragments.media.WHTMediaSubFragment;
import com.valteno.android.whitelabel.fragments.web.WHTSimpleWebFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import unnamed.FacebookFeed;
import unnamed.FacebookPost;
import unnamed.FacebookSession;

public class FacebookFragment extends WHTMediaSubFragment {

	// Views.
	private ListView listView;
	private LinearLayout contentLayout;

	// Data.
	private FacebookFeed feed;
	private FacebookAdapter adapter = null;
	


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = null;
        // The block and horizontal scroll types fill contentLayout; only ADAPTER creates
        // listView.
        switch (super.getDisplayType()) {
			case ADAPTER:
                contentView = inflater.inflate(R.layout.fragment_facebook_details_list, container, false);
                listView = createListView(R.id.facebookListView, contentView, feed);
                listView.setOnItemClickListener(offsetItemClickListener);
				break;
			
			case CUSTOM_BLOCK:
                contentView = inflater.inflate(R.layout.fragment_facebook_block, container, false);
                contentLayout = (LinearLayout)contentView.findViewById(R.id.contentLayout);
				break;
			
			case CUSTOM_HORIZONTALSCROLL:
                contentView = inflater.inflate(R.layout.fragment_facebook_horizontalscroll, container, false);
                contentLayout = (LinearLayout)contentView.findViewById(R.id.contentLayout);
				break;
			default:
				break;
		}
		
		// A display type with no layout here leaves contentView null, and the fragment fails
		// rather than returning no view.
		if (contentView == null) {
			throw new RuntimeException("Layout not defined for WHTFacebookFragment");
		}
		
		super.bindSectionViews(contentView);
		return contentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs here and not in onCreateView, because setupLoginButton needs getView(), which
		// is only set once onCreateView has returned.
		setupLoginButton();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // The feed is null until bindItem runs, and then both the feed flag and the adapter setup
        // are skipped.
        if (this.feed != null) {
            this.feed.setResumed(false);
            setupAdapter();
        }
	}

    /** Added to the shared session with each view (once, as it is one object); removed with the view. */
    private final Observer sessionObserver = new Observer() {
        public void update(Observable observable, Object data) {
            // Only a logged-in session acts; other session notifications are ignored.
            if (FacebookSession.getInstance().isLoggedIn()) {
                FacebookFragment.this.setupLoginButton();
            }

        }
    };

    @Override
    public void onDestroyView() {
        // The observer is removed before the view goes away, so that a later session change does
        // not look up a button in a view that no longer exists.
        FacebookSession.getInstance().deleteObserver(sessionObserver);
        super.onDestroyView();
    }

    /**
     * The isAdded guard matters because the session observer calls back here, possibly after the
     * fragment is detached. Adding the one session observer again changes nothing.
     */
    private void setupLoginButton() {
        if (!isAdded()) {
            return;
        }
        // Each of the three layouts must contain the facebookLogin view, since the result is used
        // without a null check.
        final View loginButton = getView().findViewById(R.id.facebookLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((WHTApplication)WDTBaseApplication.getInstance()).setRefreshOnResume(false);
                FacebookSession.getInstance().login(null, null);
            }
        });
        FacebookSession.getInstance().addObserver(sessionObserver);
        // The button is visible only while the session is logged out.
        loginButton.setVisibility(FacebookSession.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE);
    }

	private void setupAdapter() {
        // listView only exists for ADAPTER, so other display types must not reach setAdapter.
        if (super.getDisplayType() != DisplayType.ADAPTER) return;
		if (listView.getAdapter() == null) {
			final ArrayList<FacebookPost> facebookList = this.feed.getPosts();
            // If the feed has no posts list yet, no adapter is set, and the next refresh tries
            // again.
            if (facebookList != null) {
                adapter = new FacebookAdapter(this, R.layout.listitem_facebook, facebookList);
                listView.setAdapter(adapter);
            }
		} else {
			// The adapter wraps the feed's own list, so this notification is all it needs to show
			// posts added to that list.
			adapter.notifyDataSetChanged();
		}
	}

    @Override
    public void bindItem(Object item, String title, String icon) {
        this.feed = (FacebookFeed)item;
        super.setupSection(title, icon, this.feed);
    }

    @Override
    protected void onHeaderClicked() {
        // The new full-screen media fragment reuses the parent's media config and listener, with
        // tracking turned off. It is added over the current content without hiding anything, and
        // back removes it.
        final WHTMediaFragment mediaFragment = new WHTMediaFragment();
        mediaFragment.setConfig(parentFragment.getMediaConfig());
        mediaFragment.setListener(parentFragment.getListener());
        mediaFragment.disableTracking();
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left, R.anim.transition_to_right, R.anim.transition_from_left)
                .add(R.id.fullScreenLayout, mediaFragment)
                .addToBackStack("test")
                .commit();
    }

	@Override
	protected void onItemSelected(int position) {
		// The position indexes the feed's posts list, the same list the list adapter wraps.
		final FacebookPost post = feed.getPosts().get(position);
		final String url = post.getUrl();
		WHTSimpleWebFragment fragment = new WHTSimpleWebFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("title", title);
		args.putBoolean("toolbarHidden", false);
		fragment.setArguments(args);
		// This fragment is hidden in its detailed form, the parent otherwise. The back stack entry
		// shows it again.
		final Fragment parent = super.isDataSet() ? this : parentFragment;
		getActivity().getSupportFragmentManager().beginTransaction()
        .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left, R.anim.transition_to_right, R.anim.transition_from_left)
		.add(R.id.fullScreenLayout, fragment)
		.hide(parent)
		.addToBackStack(null)
		.commit();
	}

	@Override
	public View.OnClickListener getHeaderClickListener() {
		// Override to provide a valid listener
		return null;
	}
	
	@Override
	protected void refreshCustomBlockLayout(List<?> elements) {
		if (getActivity() == null) {
			return;
		}
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		// Each refresh rebuilds the block from scratch, so old post views do not pile up.
		contentLayout.removeAllViews();

		// Shows at most three posts: 5 elements give 3 views, 2 give 2, and an empty list gives
		// none.
		int maxPosts = 3;
		if (elements.size() < 3) {
			maxPosts = elements.size();
		}
		
		for (int i=0; i< maxPosts; i++) {
			final FacebookPost post = (FacebookPost)elements.get(i);
			addPostView(i, post, inflater, LinearLayout.LayoutParams.MATCH_PARENT);
		}
	}
	
	@Override
	protected void refreshCustomHorizontalScrollLayout(List<?> elements) {
		if (getActivity() == null) {
			return;
		}
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		// Scroll items use a fixed width from dimens, while block items fill the parent's width.
		final int scrollViewItemWidth = getResources().getDimensionPixelSize(R.dimen.facebook_horizontalscrollview_listitem_width);
		contentLayout.removeAllViews();

		// Same cap as the block, but at five: 8 elements give 5 views.
		int maxPosts = 5;
		if (elements.size() < 5) {
			maxPosts = elements.size();
		}
		
		for (int i=0; i< maxPosts; i++) {
			final FacebookPost post = (FacebookPost)elements.get(i);
			addPostView(i, post, inflater, scrollViewItemWidth);
		}
	}

	@Override
	protected void refreshAdapterLayout (List<?> elements) {
		if (getActivity() == null) {
			return;
		}
		setupAdapter();
	}

	private void addPostView(final int position, final FacebookPost post, LayoutInflater inflater, final int width) {
		// The view is inflated without a parent, so the layout params are set explicitly below
		// before it is added.
		final LinearLayout view = (LinearLayout)inflater.inflate(R.layout.listitem_facebook_block, null);
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		// A raw 10 px gap after each post view.
		layoutParams.rightMargin = 10;
		view.setLayoutParams(layoutParams);
		// The index stored in the tag is read back by tagClickListener, which maps a click to a
		// post.
		view.setTag(position);
		view.setOnClickListener(tagClickListener);
		
		// Profile image.
		final ImageView profileImageView = (ImageView) view.findViewById(R.id.fromUserImageView);
        String url = post.getAvatarUrl();
		// A null or empty avatar URL hides the view instead of loading, as in the list.
		final boolean hasAvatar = url != null && !url.equals("");
		profileImageView.setVisibility(hasAvatar ? View.VISIBLE : View.GONE);
		if (hasAvatar) {
			Picasso.with(getActivity()).load(url).into(profileImageView);
		}
		
		// User name.
		final TextView userNameTextView = (TextView) view.findViewById(R.id.fromUserNameTextView);
		userNameTextView.setText(post.getUserName());
	
		// Post text.
		final TextView postText = (TextView) view.findViewById(R.id.postText);
		postText.setText(post.getText());
		
		this.contentLayout.addView(view);
	}
	
	/**
	 * Turns a creation time in epoch milliseconds into the largest whole unit that has passed: 45
	 * s gives "45s", 125 s gives "2m", 7200 s gives "2h" and 90000 s gives "1d".
	 */
	private String formatElapsed(long created) {
	    final long elapsedMS = new Date().getTime() - created;
	    // Truncating to whole seconds first means every later branch compares seconds.
	    final int elapsedS = (int)(elapsedMS / 1000);

	    if(elapsedS < 60) {
	        return String.format("%ss", elapsedS);
	    } else if(elapsedS < 3600) {
	        return String.format("%sm", (int)((double)elapsedS/60));
	    } else if(elapsedS < 86400) {
	        return String.format("%sh", (int)((double)elapsedS/3600));
	    } else {
	        return String.format("%sd", (int)((double)elapsedS/86400));
	    }
	}

    /**
     * Holds the host fragment weakly, and it has no count cap, so every post in the wrapped list
     * is shown.
     */
    private static class FacebookAdapter extends ArrayAdapter<FacebookPost> {
        private WeakReference<FacebookFragment> hostRef;
        private LayoutInflater inflater;
        private int layoutRes = 0;

        public FacebookAdapter(final FacebookFragment host, int resource, List<FacebookPost> elements) {
            super(host.getActivity(), resource, elements);
            this.hostRef = new WeakReference<FacebookFragment>(host);
            this.inflater = (LayoutInflater) host.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutRes = resource;
        }

               private static class FacebookViewHolder {
                   ImageView imageView;
                   ImageView avatarView;
                   TextView likeView;
                   TextView nameView;
                   TextView postView;
                   TextView durationView;
               }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            FacebookViewHolder holder;
            if (convertView == null) {
                holder = new FacebookViewHolder();
                convertView = this.inflater.inflate(layoutRes, parent, false);
                holder.nameView = (TextView)convertView.findViewById(R.id.fromUserNameTextView);
                holder.postView = (TextView)convertView.findViewById(R.id.postText);
                holder.durationView = (TextView)convertView.findViewById(R.id.durationSincePosting);
                holder.avatarView = (ImageView)convertView.findViewById(R.id.fromUserImageView);
                holder.imageView = (ImageView)convertView.findViewById(R.id.postImageView);
                holder.likeView = (TextView)convertView.findViewById(R.id.likeCount);
                convertView.setTag(holder);

            } else {
                holder = (FacebookViewHolder)convertView.getTag();
                // Both image views in a recycled row are cleared, so the previous post's pictures
                // do not flash while Glide loads.
                holder.avatarView.setImageBitmap(null);
                holder.imageView.setImageBitmap(null);
            }

            final FacebookPost post = getItem(position);
            final FacebookFragment hostFragment = this.hostRef.get();
            holder.nameView.setText(post.getUserName());
            holder.postView.setText(post.getText());
            // The age text is computed through the host, from the post's date in milliseconds.
            holder.durationView.setText(hostFragment.formatElapsed(post.getDate().getTime()));
            // US locale keeps the like count in ASCII digits, whatever the device locale.
            holder.likeView.setText(String.format(Locale.US, "%d", post.getLikeCount()));
            String url = getItem(position).getAvatarUrl();
            final ImageView avatarView = holder.avatarView;
            // A null or empty avatar URL hides the avatar instead of loading it; the same rule
            // applies to the post image below.
            final boolean hasAvatar = url != null && !url.equals("");
            avatarView.setVisibility(hasAvatar ? View.VISIBLE : View.GONE);
            if (hasAvatar) {
                Glide.with(hostFragment.getActivity()).load(url).into(avatarView);
            }
            url = getItem(position).getImageUrl();
            final ImageView imageView = holder.imageView;
            final boolean hasImage = url != null && !url.equals("");
            imageView.setVisibility(hasImage ? View.VISIBLE : View.GONE);
            if (hasImage) {
                Glide.with(hostFragment.getActivity()).load(url).into(imageView);
            }
            return convertView;
        }
    }

}
