/*
 * Stand-in for the pull-to-refresh library's base view (com.handmark.pulltorefresh.library),
 * which is not served here. Only the members the app calls: it wraps a scrolling view, and a
 * downward drag that starts while that view is at its top asks the listener to refresh (the
 * finger's travel on the screen, as a scrolling parent may move the view along). The header with
 * the "last updated" label shows while refreshing.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Told when the user pulls the view down far enough. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Drag distance, in dp, that starts a refresh. */
    private static final int PULL_DISTANCE_DP = 60;

    private final T refreshableView;
    private final TextView headerView;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing = false;
    private float downY = -1;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        headerView = new TextView(context);
        headerView.setVisibility(GONE);
        refreshableView = createRefreshableView(context, attrs);
        addHeader(headerView);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Puts the refresh header above the refreshable view. */
    protected void addHeader(View header) {
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public T getRefreshableView() {
        return refreshableView;
    }

    /** The stand-in draws no side indicator; the header alone shows a refresh. */
    public void setShowIndicator(boolean showIndicator) {
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public void setLastUpdatedLabel(CharSequence label) {
        headerView.setText(label);
    }

    /** Ends the refreshing state and hides the header. */
    public void onRefreshComplete() {
        refreshing = false;
        headerView.setVisibility(GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A pull counts only when the list cannot scroll further up.
                downY = refreshableView.canScrollVertically(-1) ? -1 : event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                float distance = getResources().getDisplayMetrics().density * PULL_DISTANCE_DP;
                if (downY >= 0 && event.getRawY() - downY >= distance && !refreshing) {
                    refreshing = true;
                    headerView.setVisibility(VISIBLE);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh(this);
                    }
                }
                downY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
