/*
 * Stand-in for the pull-to-refresh library's list view (com.handmark.pulltorefresh.library),
 * which is not served here: a ListView wrapped by PullToRefreshBase. The refresh header is the
 * list's header view, so row 0 of the list is not an item (the app's lists offset their clicks).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ListView(context);
    }

    @Override
    protected void addHeader(View header) {
        getRefreshableView().addHeaderView(header, null, false);
    }
}
