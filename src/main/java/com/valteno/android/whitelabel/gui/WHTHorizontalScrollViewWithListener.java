package com.valteno.android.whitelabel.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.go.abclocal.kfsn.android.weather.R;

/**
 * Reports scroll changes to a listener and, once scrolling stops, snaps to the nearest panel. The
 * only child must be a ViewGroup whose non-GONE children split its width equally.
 */
public class WHTHorizontalScrollViewWithListener extends HorizontalScrollView {

	public interface HorizontalScrollListener {
		void onScrolled(int l, int t, int oldl, int oldt);
	}
	
	// flag for the entire thing (nothing happens if this is off)
	private boolean scrollEnabled = true;
	
	// scroller settling, we are "settling" when the scroller
	// isn't moving anymore, we rely on scroll notifications
	// and use the handler to determine when scrolling has stopped
	private boolean settling;
	private int currentScrollX = 0;
	private int settledScrollX = 0;
	
	// margin of the side panels, subtracted when snapping
	private int panelMargin = 0;
	
	// snapping
	// the snapping variable indicates that the current scroll was our own
	// snap command, so the next settle ends the snap
	private boolean snapping;
	private int snapTargetX;
	
	// listener
	private HorizontalScrollListener scrollListener;
	
	private Runnable scrollToTargetTask = new Runnable() {
		@Override
		public void run() {
			smoothScrollTo(targetScrollX, 0);
		}
	};
	
	// the target scrollX position for the runnable when we need to 
	// call it asynchronously
	private int targetScrollX = 0;
	
	private Runnable settleTask = new Runnable() {
		@Override
		public void run() {
			// If the position changed during the last 300 ms, the scroll is still in motion.
			if (settledScrollX != currentScrollX) {
				// still moving, check again later
				scheduleSettle();
			}
			else if (!snapping) {
				// only perform the scroll if we haven't issued the scroll already
				snapToPanel();
			}
			else {
				// our snap has finished, reset the state
				settling = false;
				snapping = false;
				scrollEnabled = true;
				// During a snap, onScrollChanged stops updating currentScrollX, so the next check
				// sees no change and ends the snap here.
				currentScrollX = snapTargetX;
				settledScrollX = currentScrollX;
			}
		}
	};

	
	public WHTHorizontalScrollViewWithListener(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readDimensions();
	}

	public WHTHorizontalScrollViewWithListener(Context context, AttributeSet attrs) {
		super(context, attrs);
		readDimensions();
	}

	public WHTHorizontalScrollViewWithListener(Context context) {
		super(context);
		readDimensions();
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// While a snap runs this is false, so super, the listener and position tracking are all
		// skipped.
		if (scrollEnabled) {
			super.onScrollChanged(l, t, oldl, oldt);
			
			// set here for local variable to simplify runnable code
			currentScrollX = l;
	
			// This returns before the listener and settle steps, so the jump is never reported.
			if (oldl == 0 && l >= 400) {
				// a jump from the start to far away is reset back to the start
				scrollTo(0, 0);
				return;
			}
			
			if (scrollListener != null) {
				scrollListener.onScrolled(l, t, oldl, oldt);
			}
			
			// Only one settle check is pending at a time; settling stays true until a snap starts
			// or ends.
			if (!settling) {
				scheduleSettle();
			}
		}
	}
	
	
	
	private void readDimensions() {
		// The margin is read in pixels, for example 10 px, which makes 20 px subtracted per snap.
		panelMargin = getResources().getDimensionPixelSize(R.dimen.carousel_margin_left_right_panels);
	}
	
	private void scheduleSettle() {
		settledScrollX = currentScrollX;
		settling = true;
		
		// check again in 0.3 sec whether the carousel scroll
		// has stopped
		postDelayed(settleTask, 300);
	}
	
	private void snapToPanel() {
		settling = false;
		settledScrollX = currentScrollX;

		if (!snapping) {
			// this will prevent this snap and settle from happening again
			snapping = true;
			scrollEnabled = false;
			
			// calculate which panel we should be on based on scroll position
			ViewGroup container = (ViewGroup)getChildAt(0);
			int totalChildren = container.getChildCount();
			int visibleChildren = totalChildren;
			
			// subtract out the number of children which are not visible
			// and contributing to the width
			for (int x = 0; x < totalChildren; x++) {
				if (container.getChildAt(x).getVisibility() == View.GONE) {
					visibleChildren--;
				}
			}
			
			// Example: a container 900 px wide with 3 visible children gives 300. A scrollX of 420
			// gives 1.4, which rounds to panel 1, so the target is 300 - 2×10 = 280.
			int viewPortWidth = container.getWidth() / visibleChildren;
			
			// based on which panel we were lingering on exactly, we will scroll to 
			// that one
			int panelToSnap = (int) Math.round((double)settledScrollX/viewPortWidth);

			snapTargetX = viewPortWidth * panelToSnap;
			snapTargetX = (snapTargetX < 0) ? 0 : snapTargetX;
			
			// offset by the side panel margins
			snapTargetX -= panelMargin*2;
			smoothScrollTo(snapTargetX, 0);
			
			// we have to restart this now to make sure the state tracker gets
			// the correct scroll position
			scheduleSettle();
		}
	}

	
	/*************************************************
	 *                               PUBLIC INTERFACE
	 ************************************************/
	

	public void setHorizontalScrollViewListener(HorizontalScrollListener listener) {
		scrollListener = listener;
	}
}
