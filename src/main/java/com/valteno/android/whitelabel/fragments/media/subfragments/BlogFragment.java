/*
 * Shows a blog feed as a list of posts, each with a title, an optional description and an optional
 * image loaded with Picasso. bindItem must run first, because it stores the BlogFeed that
 * onCreateView, onResume and the adapter all read. When isDataSet() is false the list shows at
 * most three posts, and when it is true it shows all of them. Picking a post opens its URL in a
 * WHTSimpleWebFragment on the back stack, with a slide animation.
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
import android.widget.ListView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.squareup.picasso.Picasso;
import com.valteno.android.whitelabel.fragments.media.WHTMediaSubFragment;
import com.valteno.android.whitelabel.fragments.web.WHTSimpleWebFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.BlogFeed;
import unnamed.BlogPost;
import unnamed.ImageSize;

public class BlogFragment extends WHTMediaSubFragment {

	// Views.
	private ListView listView;
	private BlogAdapter adapter;
	
	// Data.
	BlogFeed feed;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView;
        final int layoutRes;

        switch (super.getDisplayType()) {
			case ADAPTER:
                // Only the ADAPTER type has layouts: the details list when isDataSet() is true,
                // the plain blog layout otherwise.
                layoutRes = super.isDataSet() ? R.layout.fragment_media_blog_details_list : R.layout.fragment_media_blog;
                break;
					
			case CUSTOM_BLOCK:
                layoutRes = 0;
                break;
			
			default:
                layoutRes = 0;
                break;
		}

		// Every display type other than ADAPTER leaves layoutRes at 0, so this fragment cannot
		// render those types and fails at once.
		if (layoutRes == 0) {
			throw new RuntimeException("Layout not defined for WHTMediaSubFragment");
		}

        contentView = inflater.inflate(layoutRes, container, false);
       // With data set, createListView builds the list from the feed; otherwise the list view
       // already in the inflated layout is used as is.
       if (super.isDataSet()) {
           this.listView = createListView(R.id.blogListView, contentView, this.feed);
       } else {
           this.listView = (ListView)contentView.findViewById(R.id.blogListView);
       }
        this.listView.setOnItemClickListener(this.offsetItemClickListener);
		super.bindSectionViews(contentView);
		return contentView;
	}
	
	@Override
	public void onResume() {
        super.onResume();
        // This reads the bound feed, so bindItem must have run before the fragment resumes, or
        // this throws a NullPointerException.
        this.feed.setResumed(true);
	}


	@Override
	public void bindItem(Object item, String title, String icon) {
		// The item must be a BlogFeed, or the cast throws a ClassCastException.
		this.feed = (BlogFeed) item;
		super.setupSection(title, icon, this.feed);
	}
	
	@Override
	protected void onHeaderClicked() {
	}
	
	@Override
	protected void onItemSelected(int position) {
		// The position indexes the feed's list directly, the same list the adapter wraps, so list
		// rows and feed entries line up.
		final BlogPost post = feed.getItems().get(position);
		WHTSimpleWebFragment fragment = new WHTSimpleWebFragment();
		Bundle args = new Bundle();
		args.putString("url", post.url);
		args.putString("title", title);
		args.putBoolean("toolbarHidden", false);
		fragment.setArguments(args);
		// The web fragment covers whichever fragment fills the screen: this one in its detailed
		// form, the parent media fragment otherwise. Pressing back pops the transaction and shows
		// it again.
		Fragment parent = super.isDataSet() ? this : parentFragment;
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
	
	/**
	 * Built once per list view around the feed's own list, so later posts appear only if they are
	 * added to that list; the adapter is told of them on each refresh.
	 */
	private void setupAdapter() {
		if (listView.getAdapter() == null) {
			final ArrayList<BlogPost> blogList = feed.getItems();
			adapter = new BlogAdapter(this, R.layout.listitem_blog, blogList);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void refreshAdapterLayout(List<?> elements) {
		// Without an activity the adapter has no context to inflate rows with, so the refresh is
		// skipped.
		if (getActivity() == null) {
			return;
		}
		setupAdapter();
	}

    /**
     * Holds its fragment only weakly, so a live adapter does not keep a destroyed fragment in
     * memory.
     */
    private static class BlogAdapter extends ArrayAdapter<BlogPost> {
        private WeakReference<BlogFragment> hostRef;
        private LayoutInflater inflater;
        private int layoutRes = 0;

        public BlogAdapter(final BlogFragment host, int resource, List<BlogPost> elements) {
            super(host.getActivity(), resource, elements);
            this.hostRef = new WeakReference<BlogFragment>(host);
            this.inflater = (LayoutInflater) host.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutRes = resource;
        }

        @Override
        public int getCount() {
            // Once the fragment is collected the list reports no rows.
            final BlogFragment host = hostRef.get();
            if (host == null) {
                return 0;
            }
            int count = super.getCount();
            if (!host.isDataSet()) {
                // In the preview the count is capped at three: 7 posts give 3 rows, and 2 posts
                // give 2.
                count = count > 3 ? 3 : count;
            }
            return count;
        }

        private static class BlogViewHolder {
            ImageView imageView;
            TextView titleView;
            TextView descView;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            BlogViewHolder holder;
            if (convertView == null) {
                holder = new BlogViewHolder();
                convertView = this.inflater.inflate(this.layoutRes, parent, false);
                holder.titleView = (TextView)convertView.findViewById(R.id.blogTitle);
                holder.descView = (TextView)convertView.findViewById(R.id.blogDesc);
                holder.imageView = (ImageView)convertView.findViewById(R.id.blogImageView);
                convertView.setTag(holder);

            } else {
                holder = (BlogViewHolder)convertView.getTag();
                // A recycled row could still show the previous post's bitmap while Picasso loads
                // the new one, so it is cleared first.
                holder.imageView.setImageBitmap(null);
            }
            final BlogPost post = getItem(position);
            String desc = post.title;
            holder.titleView.setText(desc);
            desc = post.description;
            // Only null hides the description. An empty string still leaves the view visible, but
            // blank.
            if (desc != null) {
                holder.descView.setVisibility(View.VISIBLE);
                holder.descView.setText(desc);
            } else {
                holder.descView.setVisibility(View.GONE);
            }
            final BlogFragment host = this.hostRef.get();
            if (host != null) {
                // Asks the post for an image URL sized for 250 by 141.
                final String url = getItem(position).getImageUrl(new ImageSize(250.0F, 141.0F));
                final ImageView blogImageView = holder.imageView;
                // A null or empty URL hides the image view and starts no load.
                final boolean hasImg = url != null && !url.equals("");
                blogImageView.setVisibility(hasImg ? View.VISIBLE : View.GONE);
                if (hasImg) {
                    Picasso.with(host.getActivity()).load(url).into(blogImageView);
                }
            }
            return convertView;
        }
    }

}
