package com.valteno.android.common.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * An image button that stays checked or unchecked. A tap flips the state and tells the listener;
 * setChecked changes it quietly.
 */
public class WDTImageToggleButton extends ImageButton implements Checkable {

    /** Told when a tap changes the state. */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(WDTImageToggleButton button, boolean isChecked);
    }

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked;
    private OnCheckedChangeListener listener;

    public WDTImageToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    /** A tap flips the state, then the click and checked-change listeners hear of it. */
    @Override
    public boolean performClick() {
        toggle();
        boolean handled = super.performClick();
        if (listener != null) {
            listener.onCheckedChanged(this, checked);
        }
        return handled;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            int i = state.length - 1;
            while (i > 0 && state[i - 1] == 0) {
                i--;
            }
            state[i] = CHECKED_STATE_SET[0];
        }
        return state;
    }
}
