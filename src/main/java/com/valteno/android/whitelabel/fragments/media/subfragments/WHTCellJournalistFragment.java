/*
 * Presents a cell-journalist feed as one media section, either as a grid backed by an adapter or
 * as a horizontal strip of up to ten square thumbnails, and lets the user open an item or share
 * new media. bindItem must run before onCreateView and onResume, because both read the provider it
 * stores. onResume attaches or updates the grid adapter and then asks the provider to refresh; the
 * two refresh overrides redraw whichever layout is showing and hide the progress bar. Item taps
 * reach onItemSelected, which opens a video or photo viewer over the full-screen layout, and the
 * header's dialog routes through shareListener to a camera fragment.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.go.abclocal.kfsn.android.weather.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.valteno.android.whitelabel.fragments.media.MediaSectionFragment;
import com.valteno.android.whitelabel.fragments.media.WHTMediaFragment;
import com.valteno.android.whitelabel.fragments.mediaViewer.VideoViewerFragment;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaViewerFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.EventTracker;
import unnamed.CameraCaptureFragment;
import unnamed.CellJournalistFeed;
import unnamed.CellJournalistItem;
import unnamed.DebugLog;
import unnamed.FragmentUtils;
import unnamed.PushMessageUtils;
import unnamed.PushMessage;

public class WHTCellJournalistFragment extends MediaSectionFragment {

    private static String TAG = "CellJournalist";

    private CellJournalistFeed provider;
    private CellJournalistAdapter adapter;
    private GridView gridView;
    private LinearLayout contentLayout;
    private View progressBar;
    /**
     * Square thumbnail size for the horizontal strip, in pixels; it stays 0 until onCreateView
     * reads it from the dimension resources.
     */
    private int itemWidth = 0;

    /**
     * Maps the share dialog's buttons to capture modes: positive records video, negative takes a
     * photo, neutral opens the gallery. The camera fragment is handed this section's feed before
     * any of them is called.
     */
    private DialogInterface.OnClickListener shareListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            CameraCaptureFragment cameraFragment = new CameraCaptureFragment();
            cameraFragment.setFeed(provider);
            // There is no default branch, so any other button value still adds the camera fragment
            // without starting video, photo or gallery.
            switch(which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    cameraFragment.recordVideo();
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    cameraFragment.takePhoto();
                    break;
                }
                case DialogInterface.BUTTON_NEUTRAL: {
                    cameraFragment.openGallery();
                    break;
                }
            }

            // The camera fragment is added on top and the parent section is hidden in the same
            // back-stack transaction. A back press pops both steps at once and shows the parent
            // again.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fullScreenLayout, cameraFragment)
                    .hide(parentFragment)
                    .addToBackStack(null)
                    .commit();

            dialog.dismiss();
        }
    };

    public WHTCellJournalistFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = null;

        // Read here so the size is set before the horizontal strip's refresh builds thumbnails
        // from it.
        itemWidth = getResources().getDimensionPixelSize(R.dimen.media_cj_listitem_width);

        // Only ADAPTER and CUSTOM_HORIZONTALSCROLL are handled; any other display type leaves
        // contentView null and ends in the exception below.
        switch (getDisplayType()) {
            case ADAPTER: {
                contentView = inflater.inflate(R.layout.fragment_media_cj_details_list, container, false);
                //switched to only call createGrid element as changing to linear caused the bottom row to be cut off.
                gridView = super.createGridView(R.id.cjGridView, contentView, provider);
                gridView.setOnItemClickListener(itemClickListener);

                //setup custom grid view for viewer
                if(!isDataSet()) {
                    // Without a data set the grid is a preview. Two columns, together with the
                    // adapter's cap of four items and cells sized to half the parent's height and
                    // width, give a 2x2 block.
                    int cGroupsPerPage=2;
                    gridView.setNumColumns(cGroupsPerPage);
                }

                progressBar = contentView.findViewById(R.id.cjProgressBar);
                break;
            }
            case CUSTOM_HORIZONTALSCROLL: {
                contentView = inflater.inflate(R.layout.fragment_media_cj_horizontalscroll, container, false);
                contentLayout = (LinearLayout)contentView.findViewById(R.id.contentLayout);
                progressBar = contentView.findViewById(R.id.cjProgressBar);
                break;
            }
        }

        if(contentView == null) {
            throw new RuntimeException("Layout not defined for WHTCellJournalistFragment");
        }

        super.bindSectionViews(contentView);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is attached or notified before the refresh starts, so items the provider
        // already holds show at once.
        updateAdapter();
        provider.refresh(true);
    }

    /**
     * The adapter is created once per grid view and only in ADAPTER mode, and told of later
     * changes. If the provider has no item list yet, nothing is attached and a later call retries.
     * The cast requires the items to be an ArrayList of CellJournalistItem.
     */
    private void updateAdapter() {
        if(getDisplayType() == DisplayType.ADAPTER) {
            if(gridView.getAdapter() == null) {
                List<?> mediaItems = provider.getItems();
                if(mediaItems != null) {
                    adapter = new CellJournalistAdapter(this, R.layout.listitem_cj, (ArrayList<CellJournalistItem>) mediaItems);
                    gridView.setAdapter(adapter);
                }
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void bindItem(Object item, String title, String icon) {
        // Any item that is not a CellJournalistFeed throws ClassCastException here.
        provider = (CellJournalistFeed) item;

        super.setupSection(title, icon, provider);
    }

    @Override
    protected void onHeaderClicked() {
        // Opens the full media screen with the parent's config and listener. Unlike item taps, the
        // parent is not hidden, so the new fragment only covers it.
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
        // An item with a "video" value opens the video viewer; any other item opens the photo
        // viewer at that index. The index must be within the provider's item list.
        String mediaUrl = ((CellJournalistItem) provider.getItems().get(i)).getValue("video");

        if(mediaUrl != null) {
            VideoViewerFragment viewer = FragmentUtils.createVideoViewerFragment();
            viewer.setVideoUrl(mediaUrl);
            viewer.setCallback(sectionConfig);

            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left,
                    R.anim.transition_to_right, R.anim.transition_from_left)
                    .add(R.id.fullScreenLayout, viewer)
                    .hide(parentFragment)
                    .addToBackStack("test")
                    .commit();

        } else {
            //show photo viewer
            WHTMediaViewerFragment viewer = FragmentUtils.createMediaViewerFragment();
            viewer.setMediaSource(provider);
            viewer.setCurrentIndex(i);
            viewer.setMediaCallback(sectionConfig);

            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left,
                    R.anim.transition_to_right, R.anim.transition_from_left)
                    .add(R.id.fullScreenLayout, viewer)
                    .hide(parentFragment)
                    .addToBackStack("test")
                    .commit();
        }

        // Analytics are sent only after the viewer transaction is committed, and only when the
        // section config holds a nested "analytics" message.
        if (sectionConfig != null) {
            PushMessage msg = PushMessageUtils.getNestedMessage(sectionConfig, "analytics");

            if (msg != null) {
                EventTracker.getInstance()
                        .track("cjItemSelected", msg, null);
            }
        }
    }

    @Override
    public View.OnClickListener getHeaderClickListener() {
        // A new listener is built on each call, and each tap builds and shows a new dialog whose
        // three buttons all go to shareListener.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Share media:")
                        .setNeutralButton("Gallery", shareListener)
                        .setNegativeButton("Photo", shareListener)
                        .setPositiveButton("Video", shareListener)
                        .show();
            }
        };
    }

    /**
     * Builds one square thumbnail of the given width. The tag holds the item's index, which is
     * what tagClickListener gets on a tap. Picasso resizes the thumbnail image to the same square,
     * and a 10-pixel bottom margin separates it from what follows.
     */
    private void addThumbnail(LinearLayout parent, CellJournalistItem media, int tagId, int horizontalScrollItemWidth) {
        ImageView iv = new ImageView(parent.getContext());
        iv.setTag(tagId);
        iv.setAdjustViewBounds(true);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(horizontalScrollItemWidth, horizontalScrollItemWidth);
        iconParams.bottomMargin = 10;
        iv.setLayoutParams(iconParams);

        String imageUrl = media.getValue("thumbnail");

        Picasso.with(getActivity())
                .load(imageUrl)
                .resize(horizontalScrollItemWidth, horizontalScrollItemWidth)
                .into(iv);

        iv.setOnClickListener(tagClickListener);
        parent.addView(iv);
    }

    @Override
    protected void refreshAdapterLayout(List<?> content) {
        FragmentActivity activity = getActivity();

        // getActivity returns null once the fragment is detached; the refresh is then dropped and
        // the progress bar is left as it is.
        if(activity != null) {
            updateAdapter();
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void refreshCustomHorizontalScrollLayout(List<?> content) {
        FragmentActivity activity = getActivity();

        if(activity != null) {
            // Old thumbnails are removed first, so repeated refreshes replace the strip instead of
            // appending to it.
            contentLayout.removeAllViews();
            int maxItems = 10;

            // At most ten items are shown: 14 items give 10 thumbnails, and 3 items give 3.
            int countToDisplay = content.size() < maxItems ? content.size() : maxItems;

            for (int i=0; i < countToDisplay; i++) {
                DebugLog.log("cj i: " + i);
                // Each thumbnail sits in its own vertical column, and a 10-pixel right margin
                // spaces the columns apart.
                LinearLayout ll = new LinearLayout(activity);
                ll.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.rightMargin = 10;
                ll.setLayoutParams(params);

                CellJournalistItem item = (CellJournalistItem) content.get(i);
                addThumbnail(ll, item, i, itemWidth);

                contentLayout.addView(ll);
            }

            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the fragment only through a weak reference, so the adapter does not keep it alive.
     * Once it is gone, the count is 0 and getView returns null.
     */
    private static class CellJournalistAdapter extends ArrayAdapter<CellJournalistItem> {
        private WeakReference<WHTCellJournalistFragment> fragmentRef;
        int layoutResId = 0;
        LayoutInflater inflater;

        public CellJournalistAdapter(WHTCellJournalistFragment fragment, int resId, List<CellJournalistItem> data) {
            super(fragment.getActivity(), resId, data);
            this.fragmentRef = new WeakReference<WHTCellJournalistFragment>(fragment);
            this.inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE );
            this.layoutResId  = resId;
        }

        @Override
        public int getCount() {
            int count = 0;

            WHTCellJournalistFragment f = fragmentRef.get();
            if(f == null) {
                count = 0;
            } else {
                count = super.getCount();
                // In preview mode the count is capped at four: 9 items give 4, and 3 items give 3.
                if(!f.isDataSet()) {
                    //cj sub-page display, show only first 4
                    count = count > 4 ? 4 : count;
                }
            }

            return count;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final WHTCellJournalistFragment f = fragmentRef.get();

            if(f == null) {
                return null;
            }

            if(view == null) {
                // A view is inflated only when none is offered for reuse. Its holder is stored in
                // the tag, so recycled views skip the lookups.
                view = inflater.inflate(layoutResId, viewGroup, false);

                CellJournalistViewHolder viewHolder = new CellJournalistViewHolder();
                viewHolder.imageView = (ImageView)view.findViewById(R.id.cjImageView);
                viewHolder.playButton = (ImageView)view.findViewById(R.id.playButton);

                //sizes gridViews properly for galleries/slideshows
                if(!f.isDataSet()) {
                    //set fixed grid cell size.
                    //force size for 2 columns, 2 rows
                    int imageHt = (f.parentFragment.getView().getHeight()/2) - 20;
                    int imageWd = (f.parentFragment.getView().getWidth()/2) - 20;
                     viewHolder.imageView.getLayoutParams().height = imageHt;
                     viewHolder.imageView.getLayoutParams().width  = imageWd;
                }

                view.setTag(viewHolder);
            } else {
                CellJournalistViewHolder viewHolder = (CellJournalistViewHolder)view.getTag();
                // The old bitmap is cleared, so a recycled cell does not show the previous item's
                // image while the new one loads.
                viewHolder.imageView.setImageBitmap(null);
            }

            CellJournalistViewHolder viewHolder = (CellJournalistViewHolder)view.getTag();
            viewHolder.position = i;

            final ImageView iv = viewHolder.imageView;
            iv.setTag(i);

            String imageUrl = null;
            // Video items show their "thumbnail" with the play button visible; other items show
            // "primaryimage" and hide the button.
            boolean isVideo = getItem(i).getValue("video") != null;
            if(isVideo) {
                imageUrl = getItem(i).getValue("thumbnail");
                viewHolder.playButton.setVisibility(View.VISIBLE);
            } else {
                imageUrl = getItem(i).getValue("primaryimage");
                viewHolder.playButton.setVisibility(View.GONE);
            }

            RequestCreator pic = Picasso.with(f.getActivity())
                           .load(imageUrl);

            int width = viewHolder.imageView.getLayoutParams().width;
            int height = viewHolder.imageView.getLayoutParams().height;

            // Picasso resizes only when both layout dimensions are positive pixel sizes. Other
            // values, such as the negative ones above, load the image at its own size.
            if(width > 0 && height > 0) {
                pic.resize(width, height);
            }
            pic.into(iv);

            return view;
        }

        private static class CellJournalistViewHolder {
            /**
             * Set on every bind but never read in this file.
             */
            int position = -1;
            ImageView imageView;
            ImageView playButton;
        }
    }
}
