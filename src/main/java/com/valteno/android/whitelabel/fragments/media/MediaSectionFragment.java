package com.valteno.android.whitelabel.fragments.media;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import unnamed.FragmentUtils;
import unnamed.MediaFragment;
import unnamed.PushMessage;
import unnamed.ResourceUtil;
import unnamed.SocialDataProvider;

/**
 * Base for one section of the media screen. Subclasses receive data via bindItem and call
 * setupSection and bindSectionViews. They must override the refresh method that matches
 * displayType; the default is CUSTOM_BLOCK.
 */
public abstract class MediaSectionFragment extends Fragment {
    public static enum DisplayType {
        ADAPTER,
        CUSTOM_HORIZONTALSCROLL,
        CUSTOM_BLOCK
    }

    protected String title;

    protected int iconResId;

    private TextView titleView;

    protected PushMessage sectionConfig;

    protected MediaFragment parentFragment;

    protected boolean dataSet = false;

    protected DisplayType displayType = DisplayType.CUSTOM_BLOCK;

    protected abstract void onItemSelected(int position);
    protected abstract void onHeaderClicked();

    public abstract void bindItem(final Object item, final String title, final String icon);

    public abstract View.OnClickListener getHeaderClickListener();

    private ImageView iconView;

    protected boolean headerHidden = false;

    public void setSectionConfig(PushMessage pushMessage) {
        sectionConfig = pushMessage;
    }

    private void handleItemClick(int position) {
        onItemSelected(position);
    }

    protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            handleItemClick(position);
        }
    };

    /**
     * For lists whose row 0 is not an item: a click at position 3 selects item 2, and a click on
     * row 0 passes -1.
     */
    protected AdapterView.OnItemClickListener offsetItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            handleItemClick(position - 1);


        }
    };

    /**
     * The clicked view's tag must hold an Integer index; a missing tag throws on unboxing.
     */
    protected View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            handleItemClick(position);
        }
    };

    private PullToRefreshListView listView;

    private PullToRefreshGridView gridView;

    /**
     * Creates and returns a ListView with pull to refresh enabled.
     * @param layoutId Id of the pull to refresh list view inside rootView
     * @param rootView Root view of section layout
     * @param dataProvider Data provider that is refreshed when the list is pulled
     * @return List view for inflation
     */
    protected ListView createListView(int layoutId, View rootView,
                                     final SocialDataProvider dataProvider) {

        // The id must refer to a PullToRefreshListView inside rootView, or the cast throws.
        listView = (PullToRefreshListView) rootView.findViewById(layoutId);
        listView.setShowIndicator(false);
        // Nested scrolling keeps a scrolling column around the section from taking its drags.
        ViewCompat.setNestedScrollingEnabled(listView.getRefreshableView(), true);

        // A pull stamps the label with the current time and asks the provider to reload. The
        // spinner stops when dataObserver is told that the load ended.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                listView.setLastUpdatedLabel(DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                dataProvider.refresh(true);
            }
        });

        return listView.getRefreshableView();
    }

    /**
     * Creates and returns a GridView with pull to refresh enabled
     * @param layoutId Id of the pull to refresh grid view inside rootView
     * @param rootView Root view of section layout
     * @param dataProvider Data provider that is refreshed when the grid is pulled
     * @return Grid view for inflation
     */
    protected GridView createGridView(int layoutId, View rootView, final SocialDataProvider dataProvider) {

        gridView = (PullToRefreshGridView) rootView.findViewById(layoutId);
        gridView.setShowIndicator(false);
        ViewCompat.setNestedScrollingEnabled(gridView.getRefreshableView(), true);

        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                gridView.setLastUpdatedLabel(DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                dataProvider.refresh(true);
            }
        });

        return gridView.getRefreshableView();
    }

    /**
     * The provider must pass a List (or null) as the update argument, because it is cast without a
     * check.
     */
    protected Observer dataObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            onDataUpdated((List)data);
        }
    };

    /**
     * While the fragment is not ready, updates are dropped entirely, including the
     * onRefreshComplete calls below. Without data (no load succeeded yet) only the pull ends.
     */
    private void onDataUpdated(final List<?> inData) {
        if (!FragmentUtils.isFragmentReady(this)) return;

        if (inData != null) {
            switch (displayType) {
                case ADAPTER:
                    refreshAdapterLayout(inData);
                    break;
                case CUSTOM_BLOCK:
                    refreshCustomBlockLayout(inData);
                    break;
                case CUSTOM_HORIZONTALSCROLL:
                    refreshCustomHorizontalScrollLayout(inData);
                    break;
            }
        }

        if (listView != null) {
            listView.onRefreshComplete();
        }

        if (gridView != null) {
            gridView.onRefreshComplete();
        }
    }

    /**
     * These defaults throw, so a subclass that uses a display type without overriding its handler
     * fails on the first data update.
     */
    protected void refreshAdapterLayout(final List<?> inData) {
        throw new RuntimeException("refreshAdapterLayout(final List<Object> inData) not defined");
    }

    protected void refreshCustomBlockLayout(final List<?> inData) {
        throw new RuntimeException("refreshCustomBlockLayout(final List<Object> inData) not defined");
    }

    protected void refreshCustomHorizontalScrollLayout(final List<?> inData) {
        throw new RuntimeException("refreshCustomHorizontalScrollLayout(final List<Object> inData) not defined");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Title and icon are applied here because the values come from setupSection and the views
        // from bindSectionViews. An iconResId of 0 leaves the layout's own image.
        if (titleView != null) {
            titleView.setText(title);
        }

        if (iconView != null && iconResId != 0) {
            iconView.setImageResource(iconResId);
        }
    }

    public void setParentFragment(MediaFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public void markDataSet() {
        dataSet = true;
    }

    public boolean isDataSet() {
        return dataSet;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    /**
     * Takes effect only if called before bindSectionViews, which reads headerHidden once.
     */
    public void hideHeader() {
        headerHidden = true;
    }

    /**
     * Each of these views may be absent from the layout and is then skipped. A hidden header gets
     * no click listener.
     */
    protected final void bindSectionViews(View view) {
        titleView = (TextView) view.findViewById(R.id.sectionTitleTextView);

        iconView = (ImageView) view.findViewById(R.id.sectionImageView);

        View headerView = view.findViewById(R.id.sectionHeaderView);

        if (headerView != null) {
            if (headerHidden) {
                headerView.setVisibility(View.GONE);
            } else {
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onHeaderClicked();
                    }
                });
            }
        }
    }

    protected final void setupSection(String title, String iconImageName, SocialDataProvider socialData) {
        // A null title becomes an empty string, so onResume never sets null text.
        this.title = title != null ? title : "";
        this.iconResId = ResourceUtil.getResourceId(iconImageName);

        if (socialData != null) {
            socialData.addObserver(dataObserver);
        }
    }
}
