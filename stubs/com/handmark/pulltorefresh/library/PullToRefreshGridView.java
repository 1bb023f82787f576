/*
 * Stand-in for the pull-to-refresh library's grid view (com.handmark.pulltorefresh.library),
 * which is not served here: a GridView wrapped by PullToRefreshBase.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView grid = new GridView(context);
        // The app sets the columns only for its 2x2 preview; the full grid shows three.
        grid.setNumColumns(3);
        return grid;
    }
}
