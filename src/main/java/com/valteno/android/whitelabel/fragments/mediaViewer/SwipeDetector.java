package com.valteno.android.whitelabel.fragments.mediaViewer;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Watches the touches of a view: a mostly sideways move of at least SWIPE_DISTANCE_DP is a swipe
 * to that side; a touch that stays within the touch slop is a tap.
 */
public class SwipeDetector implements View.OnTouchListener {

    /** Told of the gestures seen on the view. */
    public interface SwipeListener {
        void onTap();
        void onSwipeLeft();
        void onSwipeRight();
    }

    private static final int SWIPE_DISTANCE_DP = 50;

    private final SwipeListener listener;
    private final float swipeDistance;
    private final int touchSlop;
    private float downX;
    private float downY;

    public SwipeDetector(View view, SwipeListener listener) {
        this.listener = listener;
        swipeDistance = view.getResources().getDisplayMetrics().density * SWIPE_DISTANCE_DP;
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) >= swipeDistance && Math.abs(dx) > Math.abs(dy)) {
                    if (dx < 0) {
                        listener.onSwipeLeft();
                    } else {
                        listener.onSwipeRight();
                    }
                } else if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) {
                    listener.onTap();
                }
                return true;
        }
        return true;
    }
}
