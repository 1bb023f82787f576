/*
 * Presents a blog feed of videos as one media section: a list backed by an adapter, or a
 * horizontal strip of up to five fixed-size thumbnails. A third display type, CUSTOM_BLOCK,
 * inflates a block layout. bindItem must run before onCreateView and onResume, since both read the
 * stored provider. onResume attaches or updates the adapter and then refreshes the provider. Taps
 * on list rows or strip items reach onItemSelected, which passes the item and any analytics
 * message to MediaLauncher.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.valteno.android.whitelabel.fragments.media.MediaSectionFragment;
import com.valteno.android.whitelabel.fragments.media.WHTMediaFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.BlogFeed;
import unnamed.BlogPost;
import unnamed.ImageSize;
import unnamed.PushMessageUtils;
import unnamed.MediaLauncher;
import unnamed.PushMessage;

public class WHTVideoFragment extends MediaSectionFragment {

    private VideoAdapter adapter;
    private ListView listView;

    private BlogFeed provider;
    private LinearLayout contentLayout;

    public WHTVideoFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = null;

        switch (getDisplayType()) {
            case ADAPTER: {
                contentView = inflater.inflate(R.layout.fragment_media_video_details_list, container, false);
                listView = super.createListView(R.id.videoListView, contentView, provider);
                // Rows report taps through offsetItemClickListener, where the grid fragment uses
                // itemClickListener.
                listView.setOnItemClickListener(offsetItemClickListener);

                //remove spacing between items if data not set
                if(!isDataSet()) {
                    // A preview shows only one row, so the divider is dropped.
                    listView.setDividerHeight(0);
                }
                break;
            }
            case CUSTOM_HORIZONTALSCROLL: {
                contentView = inflater.inflate(R.layout.fragment_media_video_horizontalscroll, container, false);
                contentLayout = (LinearLayout)contentView.findViewById(R.id.contentLayout);
                break;
            }
            case CUSTOM_BLOCK: {
                contentView = inflater.inflate(R.layout.fragment_media_video_block, container, false);
                contentLayout = (LinearLayout)contentView.findViewById(R.id.contentLayout);
                break;
            }
        }

        // Any display type other than ADAPTER, CUSTOM_HORIZONTALSCROLL and CUSTOM_BLOCK leaves
        // contentView null and throws here.
        if(contentView == null) {
            throw new RuntimeException("Layout not defined for WHTVideoFragment");
        }

        super.bindSectionViews(contentView);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is attached or notified before the refresh, so items the provider already
        // holds show at once.
        updateAdapter();

        provider.refresh(true);
    }

    /**
     * The adapter is created once per list view and only in ADAPTER mode, and told of later
     * changes. If the item list is still null, a later refresh retries. The cast requires an
     * ArrayList of BlogPost.
     */
    private void updateAdapter() {
        if(getDisplayType() == DisplayType.ADAPTER) {
            if(listView.getAdapter() == null) {
                List<?> videoItems = provider.getItems();
                if(videoItems != null) {
                    adapter = new VideoAdapter(this, R.layout.listitem_video, (ArrayList<BlogPost>) videoItems);
                    listView.setAdapter(adapter);
                }
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void bindItem(Object item, String title, String icon) {
        // Any item that is not a BlogFeed throws ClassCastException here.
        provider = (BlogFeed) item;
        super.setupSection(title, icon, provider);
    }

    @Override
    public View.OnClickListener getHeaderClickListener() {
        // No header click listener is supplied, unlike the cell-journalist section.
        return null;
    }

    @Override
    protected void onHeaderClicked() {
        // Opens the full media screen with the parent's config and listener and tracking disabled.
        // It is added over the parent without hiding it.
        WHTMediaFragment fragment = new WHTMediaFragment();
        fragment.setConfig(parentFragment.getMediaConfig());
        fragment.setListener(parentFragment.getListener());
        fragment.disableTracking();

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left,
                R.anim.transition_to_right, R.anim.transition_from_left)
                .add(R.id.fullScreenLayout, fragment)
                .addToBackStack("test")
                .commit();
    }

    @Override
    protected void onItemSelected(int i) {
        // Stays null when there is no section config or it has no "analytics" entry, and is passed
        // to the launcher either way.
        PushMessage msg = null;

        if (sectionConfig != null) {
            msg = PushMessageUtils.getNestedMessage(sectionConfig, "analytics");
        }

        // The index must be within the provider's current item list.
        MediaLauncher.playMediaForScreen(provider.getItems().get(i), this, msg);
    }

    @Override
    protected void refreshAdapterLayout(List<?> content) {
        FragmentActivity activity = getActivity();

        if(activity != null) {

            //remove spacing between items if data not set
            if(content.size() == 1 && listView != null) {
                listView.setDividerHeight(0);
            }

            updateAdapter();
        }
    }

    @Override
    protected void refreshCustomHorizontalScrollLayout(List<?> content) {
        FragmentActivity activity = getActivity();

        if(activity != null) {
            // Sizes are read from resources on each refresh and used for both the wrapper and the
            // image.
            int horizontalScrollItemWidth  = getResources().getDimensionPixelSize(R.dimen.media_video_listitem_width);
            int horizontalScrollItemHeight = getResources().getDimensionPixelSize(R.dimen.media_video_listitem_height);

            contentLayout.removeAllViews();
            int maxItems = 5;

            // At most five items are shown: 8 items give 5, and 2 items give 2.
            int countToDisplay = content.size() < maxItems ? content.size() : maxItems;
            for (int i=0; i < countToDisplay; i++) {

                //root linear layout acts as button
                LinearLayout itemButton = new LinearLayout(activity);
                itemButton.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(horizontalScrollItemWidth, horizontalScrollItemHeight);
                buttonParams.rightMargin = 10;
                itemButton.setLayoutParams(buttonParams);

                ImageView iv = new ImageView(activity);
                iv.setAdjustViewBounds(true);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(horizontalScrollItemWidth, horizontalScrollItemHeight);
                iconParams.rightMargin = 10;
                iv.setLayoutParams(iconParams);

                // The URL is requested for 300x300, and Picasso also resizes the image to 300x300
                // pixels, whatever size the view has.
                String imageUrl = ((BlogPost) content.get(i)).getImageUrl(new ImageSize(300f, 300f));
                Picasso.with(activity)
                        .load(imageUrl)
                        .resize(300, 300)
                        .into(iv);

                // The index tag and click listener sit on the wrapper layout, not on the image, so
                // the whole cell works as the button.
                itemButton.setTag(i);
                itemButton.setOnClickListener(tagClickListener);
                itemButton.addView(iv);

                contentLayout.addView(itemButton);
            }
        }
    }

    /**
     * Holds the fragment through a weak reference; once it is gone, the count is 0 and rows are no
     * longer offered.
     */
    private static class VideoAdapter extends ArrayAdapter<BlogPost> {
        private WeakReference<WHTVideoFragment> fragmentRef;
        int layoutResId = 0;
        LayoutInflater inflater;

        public VideoAdapter(WHTVideoFragment fragment, int resId, List<BlogPost> data) {
            super(fragment.getActivity(), resId, data);
            this.fragmentRef = new WeakReference<WHTVideoFragment>(fragment);
            this.inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE );
            this.layoutResId  = resId;
        }

        @Override
        public int getCount() {
            int count = 0;

            WHTVideoFragment f = fragmentRef.get();
            if(f == null) {
                count = 0;
            } else {
                count = super.getCount();
                // In preview mode only the first item is counted: 4 items give 1, and 0 items give
                // 0.
                if(!f.isDataSet()) {
                    //video sub-page display, show only the first item
                    count = count > 1 ? 1 : count;
                }
            }

            return count;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view == null) {
                VideoViewHolder viewHolder = new VideoViewHolder();
                view = inflater.inflate(layoutResId, viewGroup, false);

                viewHolder.thumbnailView = (ImageView)view.findViewById(R.id.videoImageView);
                viewHolder.titleView = (TextView)view.findViewById(R.id.titleView);

                view.setTag(viewHolder);
            } else {
                VideoViewHolder viewHolder = (VideoViewHolder)view.getTag();
                // The previous image is cleared on reuse, so a stale thumbnail is not shown while
                // the new one loads.
                viewHolder.thumbnailView.setImageBitmap(null);
            }

            VideoViewHolder viewHolder = (VideoViewHolder)view.getTag();
            viewHolder.position = i;
            final ImageView iv = viewHolder.thumbnailView;
            viewHolder.titleView.setText(getItem(i).title);

            iv.setTag(i);

            // The URL is asked for 200x200, but no resize is applied here.
            String imageUrl = getItem(i).getImageUrl(new ImageSize(200f, 200f));

            WHTVideoFragment f = fragmentRef.get();
            // The row is still returned when the fragment is gone, but with no image loaded into
            // it.
            if(f != null) {
                Picasso.with(f.getActivity())
                        .load(imageUrl)
                        .into(iv, new Callback() {
                            @Override
                            public void onSuccess() {
                                // When the image was successfully loaded, re-layout the view after the
                                // change of dimensions.
                                iv.requestLayout();
                            }

                            @Override
                            public void onError() {
                            }
                        });
            }

            return view;
        }

        private static class VideoViewHolder {
            /**
             * Set on every bind but never read in this file.
             */
            int position = -1;
            ImageView thumbnailView;
            TextView titleView;
        }
    }
}
